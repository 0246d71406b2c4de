/*
 * Wraps a string by putting the Base64 of eight random bytes in front of the Base64 of the text,
 * and unwraps it by dropping that prefix.
 */
package com.ixnenor.wh;

import java.util.Base64;
import java.util.Date;
import java.util.Random;

public class CryptUtil {

    /**
     * Seeded once from the current time and shared by every encrypt call.
     */
    private static Random rand = new Random(new Date().getTime());

    public static void main(String[] args) throws Exception {
        String pw = "1";
        // One argument is encoded; with two arguments the first is decoded and the second ignored.
        if(args.length == 1) {
            pw = args[0];
            String result = encrypt(pw);
            System.out.println("Encryted password is : " + result);
        }else if(args.length == 2) {
            pw = args[0];
            String result = decrypt(pw);
            System.out.println("Decrypted password is : " + result);
        }
    }


    public static String encrypt(String text) {
        Base64.Encoder encoder = Base64.getMimeEncoder();

        byte[] salt = new byte[8];
        rand.nextBytes(salt);

        // Eight bytes always encode to 12 characters, so decrypt can strip a prefix of fixed
        // length.
        return encoder.encodeToString(salt) + encoder.encodeToString(text.getBytes());
    }

    public static String decrypt(String text) {
        if (text.length() > 12) {
            // the first 12 characters are the encoded 8-byte salt
            String cipher = text.substring(12);

            Base64.Decoder decoder = Base64.getMimeDecoder();

            return new String(decoder.decode(cipher));
        }

        return null;
    }

}
