/*
 * Encrypts and decrypts whole files block by block with ElGamal over the DSA parameters p and g of
 * a key pair from the user's default keystore. encode writes a Header with the original length,
 * one block holding g^r mod p, and then each plaintext block multiplied by y^r mod p. decode reads
 * the same layout, recovers y^r as (g^r)^x, divides it out and trims the output to the recorded
 * length.
 */
package jp.co.syvotro.httpd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Properties;

public class SecretDocument {

    public static void decode(final DSAPrivateKey key,
                              final InputStream in,
                              final OutputStream out)
        throws IOException {
        final BigInteger x = key.getX();
        final BigInteger p = key.getParams().getP();
        final DataInputStream din = new DataInputStream(in);
        final DataOutputStream dout = new DataOutputStream(out);
        final Header header = new Header();
        header.load(din);
        long remsize = header.origsize;
        // Plaintext blocks are one byte shorter than p's byte length: for a 1024-bit p, (1023)/8 =
        // 127 bytes come out of each 128-byte cipher block.
        final int bufsize = (p.bitLength() - 1) / 8;
        final byte[] buf0 = new byte[bufsize + 2]; // 0x00付きsign
        buf0[0] = 0;
        din.readFully(buf0, 1, bufsize + 1); // 0x00つき
        // The first block is g^r from encode; it is read once and reused for every data block.
        final BigInteger a = new BigInteger(buf0);
        for (;;) {
            din.readFully(buf0, 1, bufsize + 1); // 0x00つき
            final BigInteger m = new BigInteger(buf0);
            // a^x equals y^r because y = g^x, so multiplying by its inverse mod p restores the
            // plaintext block.
            final BigInteger o = a.modPow(x, p);
            final BigInteger oi = o.modInverse(p);
            final BigInteger r = m.multiply(oi).mod(p);
            // The last block may be partial: with 300 bytes and bufsize 127, the blocks write 127,
            // 127 and 46 bytes.
            long size = remsize;
            if (size > bufsize) {
                size = bufsize;
            }
            // 先頭の0x00を含めてbufsizeバイトを取り出せるよう上位ビットを立てる。
            final byte[] buf = r.setBit(8 * bufsize).toByteArray();
            // With bufsize 127, setting bit 1016 makes the array 128 bytes long, so the last 127
            // bytes start at index 1 and keep any leading zeros.
            dout.write(buf, buf.length - bufsize, (int) size);
            if (remsize <= size) {
                break;
            }
            remsize -= bufsize;
        }
    }

    /**
     * Decrypts a whole file into memory; the key is cast to DSAPrivateKey, and an IOException is
     * printed rather than thrown.
     */
    public static byte[] decodeFile(final String file,
                                    final PrivateKey key) {
        InputStream fis = null;
        OutputStream fos = null;
        try {
            fis = new FileInputStream(file);
            fis = new BufferedInputStream(fis);
            fos = new ByteArrayOutputStream();
            decode((DSAPrivateKey) key, fis, fos);
            fos.flush();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        try {
            if (fis != null) {
                fis.close();
                fis = null;
            }
        } catch (final Exception e) {
        }
        return ((ByteArrayOutputStream) fos).toByteArray();
    }

    /**
     * size must be the number of bytes in, because it is stored in the header and decode stops
     * after it.
     */
    public static void encode(final DSAPublicKey key,
                              final InputStream in,
                              final OutputStream out,
                              final long size)
        throws IOException {
        // ElGamal暗号: (g^r mod p, m*y^r mod p)
        final BigInteger y = key.getY();
        final DSAParams params = key.getParams();
        final BigInteger p = params.getP();
        final BigInteger g = params.getG();
        // One 512-bit random exponent is drawn per call and used both for the g^r block and for
        // every data block.
        final BigInteger bigr = new BigInteger(512, new SecureRandom());
        // Cipher blocks use p's full byte length, 1023/8 + 1 = 128 for a 1024-bit p. Plaintext
        // fills buf0 from index 1, giving 127 bytes that always stay below p.
        final int bufsize = (p.bitLength() - 1) / 8 + 1;
        final byte[] buf0 = new byte[bufsize]; // 0x00無し
        final byte[] obuf = new byte[bufsize]; // 0x00無し
        final DataInputStream din = new DataInputStream(in);
        final DataOutputStream dout = new DataOutputStream(out);
        final Header header = new Header();
        header.origsize = size;
        header.save(dout);
        final byte[] buf = g.modPow(bigr, p).toByteArray();
        // toByteArray may add a leading sign byte or return fewer bytes. The value is
        // right-aligned into bufsize bytes, either zero-padded on the left or cut to its last
        // bufsize bytes.
        if (buf.length <= obuf.length) {
            for (int i = 0; i < obuf.length - buf.length; i++) {
                obuf[i] = 0;
            }
            System.arraycopy(buf, 0, obuf, obuf.length - buf.length,
                             buf.length);
        } else {
            System.arraycopy(buf, buf.length - obuf.length, obuf, 0,
                             obuf.length);
        }
        dout.write(obuf);
        boolean eof = false;
        buf0[0] = 0; // 常に正の数
        // When readFully reaches end of input, the bytes it did read stay in buf0, and that block
        // is still encrypted and written. Any old bytes left after them are dropped by decode
        // through the header length, so an input whose length is an exact multiple of the block
        // size ends with one extra block.
        while (!eof) {
            try {
                din.readFully(buf0, 1, buf0.length - 1); // 0x00つき
            } catch (final EOFException e) {
                eof = true;
            }
            final BigInteger m = new BigInteger(buf0);
            final BigInteger result =
                m.multiply(y.modPow(bigr, p)).mod(p);
            final byte[] buf2 = result.toByteArray();
            if (buf2.length <= obuf.length) {
                for (int i = 0; i < obuf.length - buf2.length; i++) {
                    obuf[i] = 0;
                }
                System.arraycopy(buf2, 0, obuf, obuf.length - buf2.length,
                                 buf2.length);
            } else {
                System.arraycopy(buf2, buf2.length - obuf.length, obuf, 0,
                                 obuf.length);
            }
            dout.write(obuf);
        }
    }

    /**
     * Writes file + ".enc" beside the input, taking the length from the file; errors are printed,
     * and both streams are closed afterwards.
     */
    public static void encodeFile(final String file,
                                  final PublicKey key) {
        InputStream fis = null;
        OutputStream fos = null;
        try {
            final File fname = new File(file);
            fis = new FileInputStream(fname);
            fis = new BufferedInputStream(fis);
            fos = new FileOutputStream(file + ".enc");
            fos = new BufferedOutputStream(fos);
            encode((DSAPublicKey) key, fis, fos, fname.length());
            fos.flush();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        try {
            if (fis != null) {
                fis.close();
                fis = null;
            }
        } catch (final Exception e) {
        }
        try {
            if (fos != null) {
                fos.close();
                fos = null;
            }
        } catch (final Exception e) {
        }
    }

    private static String getKeyEntryPath() {
        final Properties props = System.getProperties();
        return props.getProperty("user.home") + File.separator + ".keystore";
    }

    public static KeyPair getKeyPair(final String alias,
                                     final String storepass) {
        // keypass is null here, so fetching the private key throws inside the inner catch and the
        // returned pair has a null private half, which is enough for encoding.
        return getKeyPair(alias, storepass, null);
    }

    public static KeyPair getKeyPair(final String alias,
                                     final String storepass,
                                     final String keypass) {
        InputStream fis = null;
        KeyPair keyPair = null;
        try {
            fis = new FileInputStream(getKeyEntryPath());
            fis = new BufferedInputStream(fis);
            // The keystore is read from .keystore in the user's home directory, using the JVM's
            // default keystore type.
            final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(fis, storepass.toCharArray());
            // If the alias is missing, getCertificate returns null, the lookup fails in the outer
            // catch, and null is returned.
            final PublicKey publicKey = ks.getCertificate(alias).getPublicKey();
            PrivateKey privateKey = null;
            try {
                privateKey = (PrivateKey) ks.getKey(alias, keypass.toCharArray());
            } catch (final Exception e) {
            }
            keyPair = new KeyPair(publicKey, privateKey);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        try {
            if (fis != null) {
                fis.close();
            }
        } catch (final Exception e) {
        }
        return keyPair;
    }

    /**
     * args are the alias, keystore password and key password; the method encrypts a/index.html to
     * a/index.html.enc and decrypts that back to a/index.html.dec.
     */
    public static void main(final String[] args) {
        final KeyPair keyPair = getKeyPair(args[0], args[1], args[2]);
        InputStream fis = null;
        OutputStream fos = null;
        try {
            final File fname = new File("a/index.html");
            fis = new FileInputStream(fname);
            fis = new BufferedInputStream(fis);
            fos = new FileOutputStream("a/index.html.enc");
            fos = new BufferedOutputStream(fos);
            encode((DSAPublicKey) keyPair.getPublic(), fis, fos, fname.length());
            fos.flush();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        try {
            if (fis != null) {
                fis.close();
                fis = null;
            }
        } catch (final Exception e) {
        }
        try {
            if (fos != null) {
                fos.close();
                fos = null;
            }
        } catch (final Exception e) {
        }
        try {
            fis = new FileInputStream("a/index.html.enc");
            fis = new BufferedInputStream(fis);
            fos = new FileOutputStream("a/index.html.dec");
            fos = new BufferedOutputStream(fos);
            decode((DSAPrivateKey) keyPair.getPrivate(), fis, fos);
            fos.flush();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        try {
            if (fis != null) {
                fis.close();
                fis = null;
            }
        } catch (final Exception e) {
        }
        try {
            if (fos != null) {
                fos.close();
                fos = null;
            }
        } catch (final Exception e) {
        }
    }

}
