/*
 * Checks OdooXmlRpc against a fresh OdooStub: authenticate with a wrong and a right password,
 * search and read a picking, create and post messages, and update through a client that carries a
 * context. The update is read back through OdooStub's own session.
 */
package com.ixnenor.wh.rpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ixnenor.wh.OdooStub;

class OdooXmlRpcTest {

    @Test
    void callsTheServerAndReturnsItsRecordsAndIds() throws Exception {
        try (OdooStub odoo = new OdooStub()) {
            OdooXmlRpc rpc = new OdooXmlRpc();
            // A wrong password gives null rather than throwing.
            assertNull(rpc.authenticate(odoo.url, OdooStub.DB, OdooStub.USER, "salah"));
            UserContext ctx = rpc.authenticate(odoo.url, OdooStub.DB, OdooStub.USER, OdooStub.PASSWORD);
            assertEquals(2, ctx.uid);
            assertEquals(OdooStub.USER, ctx.login);

            assertArrayEquals(new Object[] {12}, (Object[]) rpc.search(ctx, "stock.picking",
                    Arrays.asList(Arrays.asList("origin", "=", "SO/0012 GIT Parama"))));
            Map<?, ?> picking = (Map<?, ?>) ((Object[]) rpc.read(ctx, "stock.picking", Arrays.asList(12)))[0];
            assertEquals("PRM/OUT/00012", picking.get("name"));

            Object created = rpc.create(ctx, "mail.message", Map.of("record_name", "PRM/OUT/00012", "body", "hi"));
            Object posted = rpc.call(ctx, "stock.picking", "message_post", Arrays.asList(Arrays.asList(12), "halo"));
            // Both calls make mail.message records in order, so the id from message_post is one
            // above the id create returned.
            assertEquals((Integer) created + 1, posted);

            IOdooRpc withContext = rpc.withContext(Collections.singletonMap("lang", "id_ID"));
            // The client from withContext still reaches the same server; update answers true and
            // the new origin is visible to another session.
            assertEquals(true, withContext.update(ctx, "stock.picking", Arrays.asList(12), Map.of("origin", "SO/9")));
            assertEquals("SO/9", odoo.field("stock.picking", 12, "origin"));
        }
    }
}
