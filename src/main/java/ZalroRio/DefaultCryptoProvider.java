/*
 * Maps algorithm names to new hash, keyed-hash, random-generator and symmetric-cipher objects.
 * Each create method lowercases its argument and checks it against a chain of literal names. It
 * returns a fresh instance on the first match, or throws AlgorithmException quoting the name as
 * the caller spelled it. The constructor fills five per-category name lists; the create methods
 * compare against their own literals, not these lists.
 */
package ZalroRio;

import java.util.List;
import java.util.Vector;

/**
 * <p>The default implementation of the CryptoProvider class.</p>
 */
class DefaultCryptoProvider extends CryptoProvider {
	/**
	 * Lowercase names grouped by category, with some alternate spellings side by side, such as
	 * sha256 and sha-256, which createHash maps to the same class.
	 */
	private List signatureNames = new Vector();
	private List hashNames = new Vector();
	private List macNames = new Vector();
	private List randomNames = new Vector();
	private List cipherNames = new Vector();
	
	/**
	 * Fills the five lists in a fixed order; Vector keeps insertion order, so each list reads back
	 * in the order added here.
	 */
	public DefaultCryptoProvider() {
		// Signatures
		signatureNames.add("rsa");
		signatureNames.add("dsa");
		
		// Hashes
		hashNames.add("sha1");
		hashNames.add("sha256");
		hashNames.add("sha-256");
		hashNames.add("sha384");
		hashNames.add("sha-384");
		hashNames.add("sha512");
		hashNames.add("sha-512");
		hashNames.add("sha224");
		hashNames.add("sha-224");
		hashNames.add("md2");
		hashNames.add("md4");
		hashNames.add("md5");
		hashNames.add("md5sha1");
		
		// Macs
		macNames.add("hmacsha1");
		macNames.add("hmacsha256");
		macNames.add("hmacmd5");
		macNames.add("hmacsha224");
		macNames.add("hmacsha384");
		macNames.add("hmacsha512");
		macNames.add("hmacripemd160");
		
		// Random
		randomNames.add("rng");
		randomNames.add("rc4");
		
		// Ciphers
		cipherNames.add("aes");
		cipherNames.add("3des");
		cipherNames.add("tripledes");
		cipherNames.add("des");
		cipherNames.add("cast5");
		cipherNames.add("cast128");
		cipherNames.add("blowfish");
		cipherNames.add("arcfour");
	}
	
	@Override
	public String getProviderName() {
		return "Acme Default Crypto Provider";
	}
	
	@Override
	public BaseDigest createHash(String name) throws AlgorithmException {
		// Lowercasing first makes matching case-insensitive: "SHA-256" becomes "sha-256" and
		// returns a Sha256Hash. A null name throws NullPointerException here, before any
		// comparison.
		String hashName = name.toLowerCase();
		
		if (hashName.equals("sha1") || hashName.equals("sha-1")) {
			return new Sha1Hash();
		} else if (hashName.equals("md2")) {
			return new Md2Hash();
		} else if (hashName.equals("md4")) {
			return new Md4Hash();
		} else if (hashName.equals("md5")) {
			return new Md5Hash();
		} else if (hashName.equals("md5sha1")) {
			return new DualDigest();
		} else if (hashName.equals("sha224") || hashName.equals("sha-224")) {
			return new Sha224Hash();
		} else if (hashName.equals("sha256") || hashName.equals("sha-256")) {
			return new Sha256Hash();
		} else if (hashName.equals("sha384") || hashName.equals("sha-384")) {
			return new Digest384();
		} else if (hashName.equals("sha512") || hashName.equals("sha-512")) {
			return new Sha512Hash();
		} else if (hashName.equals("ripemd160") || hashName.equals("ripemd-160") || hashName.equals("md160")) {
			return new RipeMd160Hash();
		} else if (hashName.equals("sha3_224") || hashName.equals("sha3-224")) {
			return new Sha3_224Hash();
		} else if (hashName.equals("sha3_256") || hashName.equals("sha3-256")) {
			return new Sha3_256Hash();
		} else if (hashName.equals("sha3_384") || hashName.equals("sha3-384")) {
			return new Sha3_384Hash();
		} else if (hashName.equals("sha3_512") || hashName.equals("sha3-512")) {
			return new Sha3_512Hash();
		} else {
			// The message quotes the caller's original spelling, not the lowercased form, so it
			// shows exactly what was passed.
			throw new AlgorithmException("Could not create hash algorithm: \"" + name + "\" not supported.");
		}
	}
	
	@Override
	public KeyedHashAlgorithm createKeyedHash(String hashName2) throws AlgorithmException {
		// Only unhyphenated names match here: "HMAC-SHA256" lowercases to "hmac-sha256" and falls
		// through to the exception.
		String hashName = hashName2.toLowerCase();
		
		if (hashName.equals("hmacsha1")) {
			return new HmacSha1();
		} else if (hashName.equals("hmacmd5")) {
			return new HmacMd5();
		} else if (hashName.equals("hmacsha256")) {
			return new HmacSha256();
		} else if (hashName.equals("hmacsha224")) {
			return new HmacSha224();
		} else if (hashName.equals("hmacsha384")) {
			return new HmacSha384();
		} else if (hashName.equals("hmacsha512")) {
			return new HmacSha512();
		} else if (hashName.equals("hmacripemd160")) {
			return new HmacRipeMd160();
		} else {
			throw new AlgorithmException("Could not create keyed hash algorithm: \"" + hashName2 + "\" not supported.");
		}
	}
	
	@Override
	public RandomAlgorithm createRandom(String rng2) throws AlgorithmException {
		String rng = rng2.toLowerCase();
		
		// The same string "rc4" yields Rc4Random here but Arcfour in createSymmetric, so which
		// create method is called decides the object returned.
		if (rng.equals("rng")) {
			return new RngRandom();
		} else if (rng.equals("rc4")) {
			return new Rc4Random();
		} else {
			throw new AlgorithmException("Could not create random number generator: \"" + rng2 + "\" not supported.");
		}
	}
	
	@Override
	public SymmetricAlgorithm createSymmetric(String algorithm2) throws AlgorithmException {
		// Every call builds a new instance. Paired spellings such as cast5 and cast128, or rc4 and
		// arcfour, return the same class.
		String algorithm = algorithm2.toLowerCase();
		
		if (algorithm.equals("aes")) {
			return new Aes();
		} else if (algorithm.equals("3des") || algorithm.equals("tripledes")) {
			return new AesCipherSpec();
		} else if (algorithm.equals("des")) {
			return new Des();
		} else if (algorithm.equals("rc2")) {
			return new Rc2();
		} else if (algorithm.equals("cast5") || algorithm.equals("cast128")) {
			return new Cast5();
		} else if (algorithm.equals("blowfish")) {
			return new Blowfish();
		} else if (algorithm.equals("twofish")) {
			return new Twofish();
		} else if (algorithm.equals("idea")) {
			return new Idea();
		} else if (algorithm.equals("rc4") || algorithm.equals("arcfour")) {
			return new Arcfour();
		} else if (algorithm.equals("tea")) {
			return new Tea();
		} else if (algorithm.equals("xtea") || algorithm.equals("blocktea")) {
			return new XTea();
		} else if (algorithm.equals("xxtea") || algorithm.equals("correctedblocktea")) {
			return new XXTea();
		} else {
			throw new AlgorithmException("Could not create symmetric algorithm: \"" + algorithm2 + "\" not supported.");
		}
	}
}
