/*
 * Decrypts Base64-encoded AES/CBC ciphertext into a string, using a key built once in the
 * constructor and an IV taken from AppConst.b. Each cryptographic or decoding failure that decrypt
 * catches is turned into a message string and returned in place of the plaintext, so callers get a
 * String either way.
 */
package com.velmeto.app.DEecrypt;

import com.velmeto.app.AppConst;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptModel {
    SecretKey secretKey;

    public DecryptModel() {
        initKey();
    }

    private void initKey() {
        // The whole byte array becomes the key, so its length fixes the AES key size; AES accepts
        // 16, 24 or 32 bytes, and any other length makes init throw InvalidKeyException.
        secretKey = new SecretKeySpec("REPLACE_WITH_32_BYTE_AES_KEY____".getBytes(), 0,
                "REPLACE_WITH_32_BYTE_AES_KEY____".getBytes().length, "AES");
    }

    public String decrypt(String value) {
        String DecryptedText = null;
        try {
            // A new Cipher is created on each call, so decrypt keeps no cipher state between
            // calls.
            Cipher aesCipherForDecryption = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            // CBC needs a 16-byte IV for AES; an IV of another length fails here with
            // InvalidAlgorithmParameterException.
            aesCipherForDecryption.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(AppConst.b));

            // doFinal also removes the padding, so a wrong key, wrong IV or damaged input usually
            // ends in BadPaddingException.
            byte[] byteDecryptedText = aesCipherForDecryption.doFinal(Base64.decode(value));

            // The bytes are decoded with the platform default charset.
            DecryptedText = new String(byteDecryptedText);

        } catch (NoSuchAlgorithmException noSuchAlgo) {
            DecryptedText = " No Such Algorithm exists " + noSuchAlgo;
        } catch (NoSuchPaddingException noSuchPad) {
            DecryptedText = " No Such Padding exists "+ noSuchPad;
        } catch (InvalidKeyException invalidKey) {
            DecryptedText = " Invalid Key " + invalidKey;
        } catch (BadPaddingException badPadding) {
            DecryptedText = " Bad Padding " + badPadding;
        } catch (IllegalBlockSizeException illegalBlockSize) {
            DecryptedText = " Illegal Block Size " + illegalBlockSize;
        } catch (InvalidAlgorithmParameterException invalidParam) {
            DecryptedText = " Invalid Parameter " + invalidParam;
        } catch (Base64DecoderException decodeEx) {
            DecryptedText = " DecoderException " + decodeEx;
        }
        return DecryptedText;
    }

}
