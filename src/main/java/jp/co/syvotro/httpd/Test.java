/*
 * Generates a 512-bit DSA key pair and prints the encoding format names of both keys. It then
 * reuses that pair's modulus p, generator g, private x and public y for an ElGamal round trip on a
 * fixed small value, printing each intermediate. Any exception is caught in main and its stack
 * trace printed.
 */
package jp.co.syvotro.httpd;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public class Test {
	public static void main(String[] args) {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA");
			keyGen.initialize(512);
			KeyPair keyPair = keyGen.genKeyPair();
			DSAPublicKey pub = (DSAPublicKey) keyPair.getPublic();
			DSAPrivateKey pri = (DSAPrivateKey) keyPair.getPrivate();
			System.err.println("pubkey:" + pub.getFormat());
			System.err.println("prikey:" + pri.getFormat());
			test(pri, pub);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ElGamal encryption and decryption using the DSA key parameters
	public static void test(DSAPrivateKey pri, DSAPublicKey pub) {
		BigInteger x = pri.getX();
		BigInteger y = pub.getY();
		DSAParams params = pri.getParams();
		BigInteger p = params.getP();
		BigInteger g = params.getG();

		// The leading zero byte keeps the value positive, and it must stay below p for decryption
		// to give it back unchanged.
		BigInteger v = new BigInteger(new byte[] { 0, 1, 2, 3 });
		System.err.println("v = " + v);
		// In DSA y equals g^x mod p, so the printed z and y should match.
		BigInteger z = g.modPow(x, p);
		System.err.println("z = " + z);
		System.err.println("y = " + y);

		// A fresh exponent k, uniform over 0 to 2^512 - 1, is drawn for each encryption.
		BigInteger k = new BigInteger(512, new SecureRandom());
		// enc
		BigInteger enc1 = g.modPow(k, p);
		BigInteger enc2 = v.multiply(y.modPow(k, p)).mod(p);
		System.err.println("enc1 = " + enc1);
		System.err.println("enc2 = " + enc2);
		// dec
		BigInteger zpow = enc1.modPow(x, p).modInverse(p);
		BigInteger dec = enc2.multiply(zpow).mod(p);
		System.err.println("dec = " + dec);
	}
}
