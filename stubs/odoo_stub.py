#!/usr/bin/env python3
"""Stand-in for the Odoo server, for running and testing the warehouse program on this machine.

Not Odoo: a small XML-RPC and HTTP server with only the calls the program makes, working on the
records of odoo_data.json beside this file. Changes are kept in memory, so every start begins
from the file again. Listens on 127.0.0.1, port from the first argument (default 8069).

  /xmlrpc/2/common   authenticate(db, login, password, context)
  /xmlrpc/2/object   execute_kw(db, uid, password, model, method, args[, kwargs])
  /web/session/authenticate        JSON-RPC login, answers a session_id cookie
  /report/pdf/<report_name>/<id>   a one-page PDF of the picking
"""
import datetime
import json
import os
import secrets
import sys
import xmlrpc.client
from http.server import BaseHTTPRequestHandler, HTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'odoo_data.json')))
MODELS = DATA['models']
ONE2MANY = {'pack_operation_product_ids': 'stock.pack.operation'}
SESSIONS = set()


def now():
    return datetime.datetime.utcnow().strftime('%Y-%m-%d %H:%M:%S')


def find_user(db, login, password):
    if db != DATA['db']:
        return None
    return next((u for u in DATA['users'] if u['login'] == login and u['password'] == password), None)


def records(model):
    if model not in MODELS:
        raise xmlrpc.client.Fault(2, 'Object %s doesn\'t exist' % model)
    return MODELS[model]


def browse(model, ids):
    found = {r['id']: r for r in records(model)}
    missing = [i for i in ids if i not in found]
    if missing:
        raise xmlrpc.client.Fault(2, 'Record does not exist: %s %s' % (model, missing))
    return [found[i] for i in ids]


def leaf(record, field, op, value):
    actual = record.get(field, False)
    if isinstance(actual, list) and len(actual) == 2 and isinstance(actual[1], str):
        actual = actual[0]  # a many2one compares by id
    if op == '=':
        return actual == value
    if op == '!=':
        return actual != value
    if op == 'in':
        return actual in value
    if op == 'not in':
        return actual not in value
    if actual is False or actual is None:
        return False
    if op == '<':
        return actual < value
    if op == '<=':
        return actual <= value
    if op == '>':
        return actual > value
    if op == '>=':
        return actual >= value
    raise xmlrpc.client.Fault(1, 'Invalid operator %r' % op)


def matches(record, domain):
    """Odoo's prefix domain: '&' and '|' join the next two terms, '!' negates one, the rest AND."""
    def term(i):
        t = domain[i]
        if t in ('&', '|'):
            a, i = term(i + 1)
            b, i = term(i)
            return (a and b) if t == '&' else (a or b), i
        if t == '!':
            a, i = term(i + 1)
            return not a, i
        return leaf(record, *t), i + 1

    i, result = 0, True
    while i < len(domain):
        value, i = term(i)
        result = result and value
    return result


def search(model, domain):
    return [r for r in records(model) if matches(r, domain)]


def fields_of(record, fields):
    if not fields:
        return dict(record)
    out = {'id': record['id']}
    out.update({f: record.get(f, False) for f in fields})
    return out


def write(model, ids, values):
    for record in browse(model, ids):
        for field, value in values.items():
            if field in ONE2MANY and value and isinstance(value[0], list):
                for command in value:
                    if command[0] != 1:
                        raise xmlrpc.client.Fault(1, 'Unsupported one2many command %r' % command[0])
                    browse(ONE2MANY[field], [command[1]])[0].update(command[2])
            else:
                record[field] = value
    return True


def create(model, values):
    table = records(model)
    record = dict(values, id=max([r['id'] for r in table] + [1000]) + 1)
    table.append(record)
    return record['id']


def operations(picking):
    return browse('stock.pack.operation', picking['pack_operation_product_ids'])


def set_done(picking, **extra):
    picking.update(state='done', date_done=now(), **extra)


def message_post(ids, body, *rest):
    picking = browse('stock.picking', ids)[0]
    return create('mail.message', {'model': 'stock.picking', 'res_id': picking['id'],
                                   'record_name': picking['name'], 'body': body})


def action_finish_update(ids, *rest):
    for picking in browse('stock.picking', ids):
        for op in operations(picking):
            op['qty_done'] = op['product_qty']
    return True


def do_new_transfer(ids, *rest):
    picking = browse('stock.picking', ids)[0]
    ops = operations(picking)
    if all(op['qty_done'] <= 0 for op in ops):
        raise xmlrpc.client.Fault(1, 'You cannot validate a transfer if you have not processed any quantity.')
    if all(op['qty_done'] >= op['product_qty'] for op in ops):
        set_done(picking)
        return None
    wizard = create('stock.backorder.confirmation', {'pick_id': picking['id']})
    return {'name': 'Create Backorder?', 'type': 'ir.actions.act_window',
            'res_model': 'stock.backorder.confirmation', 'res_id': wizard}


def process_cancel_backorder(ids, *rest):
    for wizard in browse('stock.backorder.confirmation', ids):
        set_done(browse('stock.picking', [wizard['pick_id']])[0])
    return True


def validate_picking(ids, *rest):
    for picking in browse('stock.picking', ids):
        set_done(picking, state_merge='picking_done', date_transfer=now())
    return True


METHODS = {
    ('stock.picking', 'message_post'): message_post,
    ('stock.picking', 'action_finish_update'): action_finish_update,
    ('stock.picking', 'do_new_transfer'): do_new_transfer,
    ('stock.picking', 'validate_picking'): validate_picking,
    ('stock.backorder.confirmation', 'process_cancel_backorder'): process_cancel_backorder,
}


def execute_kw(db, uid, password, model, method, args, kwargs=None):
    kwargs = kwargs or {}
    user = next((u for u in DATA['users'] if u['id'] == uid), None)
    if db != DATA['db'] or user is None or user['password'] != password:
        raise xmlrpc.client.Fault(3, 'Access Denied')
    records(model)
    if method == 'search':
        return [r['id'] for r in search(model, args[0])]
    if method == 'search_read':
        return [fields_of(r, kwargs.get('fields')) for r in search(model, args[0] if args else [])]
    if method == 'read':
        fields = args[1] if len(args) > 1 else kwargs.get('fields')
        return [fields_of(r, fields) for r in browse(model, args[0])]
    if method == 'write':
        return write(model, args[0], args[1])
    if method == 'create':
        return create(model, args[0])
    if (model, method) in METHODS:
        return METHODS[(model, method)](*args)
    raise xmlrpc.client.Fault(1, 'The method %s.%s does not exist' % (model, method))


def authenticate(db, login, password, context=None):
    user = find_user(db, login, password)
    return user['id'] if user else False


def pdf_escape(text):
    return text.replace('\\', '\\\\').replace('(', '\\(').replace(')', '\\)')


def report_pdf(report_name, picking):
    lines = [report_name, picking['name'], 'Origin: %s' % (picking.get('origin') or '')]
    lines += ['%s  %g' % (op['product_id'][1], op['qty_done'] or op['product_qty']) for op in operations(picking)]
    text = 'BT /F1 11 Tf 50 800 Td 14 TL ' + ' '.join('(%s) Tj T*' % pdf_escape(l) for l in lines) + ' ET'
    objects = ['<< /Type /Catalog /Pages 2 0 R >>',
               '<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
               '<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] '
               '/Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>',
               '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>',
               '<< /Length %d >>\nstream\n%s\nendstream' % (len(text.encode('latin-1')), text)]
    out = b'%PDF-1.4\n'
    offsets = []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += ('%d 0 obj\n%s\nendobj\n' % (number, body)).encode('latin-1')
    xref = len(out)
    out += ('xref\n0 %d\n0000000000 65535 f \n' % (len(objects) + 1)).encode()
    out += ''.join('%010d 00000 n \n' % o for o in offsets).encode()
    out += ('trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objects) + 1, xref)).encode()
    return out


class Handler(BaseHTTPRequestHandler):

    def reply(self, status, body, content_type, headers=()):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if self.path == '/web/session/authenticate':
            params = json.loads(body or '{}').get('params', {})
            user = find_user(params.get('db'), params.get('login'), params.get('password'))
            if user is None:
                answer = {'jsonrpc': '2.0', 'error': {'code': 100, 'message': 'Access Denied'}}
                return self.reply(200, json.dumps(answer).encode(), 'application/json')
            session = secrets.token_hex(16)
            SESSIONS.add(session)
            answer = {'jsonrpc': '2.0', 'result': {'uid': user['id'], 'db': DATA['db'], 'session_id': session}}
            return self.reply(200, json.dumps(answer).encode(), 'application/json',
                              [('Set-Cookie', 'session_id=%s; Path=/' % session)])
        services = {'/xmlrpc/2/common': {'authenticate': authenticate},
                    '/xmlrpc/2/object': {'execute_kw': execute_kw}}
        if self.path not in services:
            return self.reply(404, b'not found', 'text/plain')
        try:
            params, method = xmlrpc.client.loads(body)
            self.call = ' '.join([method] + [str(p) for p in (params[3:5] if method == 'execute_kw' else params[1:2])])
            if method not in services[self.path]:
                raise xmlrpc.client.Fault(1, 'Method %s not found' % method)
            answer = xmlrpc.client.dumps((services[self.path][method](*params),),
                                         methodresponse=True, allow_none=True)
        except xmlrpc.client.Fault as fault:
            answer = xmlrpc.client.dumps(fault, methodresponse=True)
        except Exception as error:
            answer = xmlrpc.client.dumps(xmlrpc.client.Fault(1, repr(error)), methodresponse=True)
        self.reply(200, answer.encode(), 'text/xml')

    def do_GET(self):
        parts = self.path.split('/')
        if len(parts) != 5 or parts[1:3] != ['report', 'pdf']:
            return self.reply(404, b'not found', 'text/plain')
        cookies = dict(c.strip().split('=', 1) for c in self.headers.get('Cookie', '').split(';') if '=' in c)
        if cookies.get('session_id') not in SESSIONS:
            return self.reply(403, b'no session', 'text/plain')
        picking = next((p for p in MODELS['stock.picking'] if str(p['id']) == parts[4]), None)
        if picking is None:
            return self.reply(404, b'no such picking', 'text/plain')
        self.reply(200, report_pdf(parts[3], picking), 'application/pdf')

    call = ''

    def log_message(self, fmt, *args):
        sys.stderr.write('odoo_stub: %s %s\n' % (fmt % args, self.call))


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8069
    server = HTTPServer(('127.0.0.1', port), Handler)
    print('odoo_stub listening on 127.0.0.1:%d' % port, flush=True)
    server.serve_forever()
