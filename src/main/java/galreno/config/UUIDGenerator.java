/*
 * Builds 32-hex-digit identifiers from the current time, the local IPv4 address, this generator's
 * identity hash and a random int. The address and hash part is computed once in the constructor
 * and reused by every getUUID call.
 */
package galreno.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * This class generates a UUID (Universally Unique 
 * Identifier) as a string. If an UUID need to be generated in an
 * application, an instance of this class need to be instantiated.
 *
*/

public class UUIDGenerator{

	private Random rand;
	private SecureRandom secureRand;
	private String midValue;

	/**
	 * Constructor for instantiating an UUIDGenerator instance.
	 * 
	 * @param secure The <code>boolean</code> value deciding if the class
	 * 			     to be instantiated should be the secure version
	 * 			     (using Random or SecureRandom).
	 */
	public UUIDGenerator(boolean secure){
		try {
			// Generate the ip address and jvm hash code chunk of the UUID
			// string.
			InetAddress inet = InetAddress.getLocalHost();
			byte[] bytes = inet.getAddress();
			String hexInetAddress = hexFormat(getInt(bytes), 8);
			String thisHashCode = hexFormat(
						System.identityHashCode(this), 8);
			// These sixteen hex digits stay fixed for the life of this instance; only the time and
			// random parts change from call to call.
			midValue = hexInetAddress + thisHashCode;

			// Create a Random instance (uses Random when secure is false).
			if(secure){
				secureRand = new SecureRandom();
				secureRand.nextInt();
			}else{
				rand = new Random();
			}
		} catch(UnknownHostException e){
			e.printStackTrace();
			// Without an address the address part is zero; the secure source serves either kind.
			midValue = hexFormat(0, 8) + hexFormat(System.identityHashCode(this), 8);
			secureRand = new SecureRandom();
		}
	} // end constructor

	/**
	 * Method which generates the UUID string.
	 * 
	 * @return <code>String</code> The generated UUID in string format.
	 */
	public String getUUID(){
		long timeNow = System.currentTimeMillis();
		// The cast keeps only the low 32 bits of the millisecond clock, so the time part repeats
		// about every 49.7 days.
		int timeLow = (int) timeNow & 0xFFFFFFFF; // lower 8 digits

		// Generate a random int.
		int node = rand == null ? secureRand.nextInt():rand.nextInt();

		// Build the string using the following structure:
		//
		// 4 bytes    Timestamp         (32 bits)
		// 4 bytes    IP Address        (32 bits)
		// 4 bytes    jvm HashCode      (32 bits)
		// 4 bytes    Random Node Value (32 bits)
		// Total UUID length is 128 bits
		String uuid = hexFormat(timeLow, 8) + midValue +
		hexFormat(node, 8);
		return uuid;
	} // end getUUID

	/**
	 * Method for formatting a given <code>int</code> to a <code>String</code>
	 * with the set size presented in base16.
	 * 
	 * @param nInt The <code>int</code> to format to a String.
	 * @param nLength The <code>int</code> referring to the length that the
	 *                  String should be pushed to (adding zeros if necessary).
	 * @return <code>String</code> The formatted String.
	 */
	public String hexFormat(int nInt, int nLength){
		String strHex = Integer.toHexString(nInt).toUpperCase();
		// Pads on the left only: hexFormat(255, 8) gives "000000FF", a negative int already yields
		// eight digits (-1 gives "FFFFFFFF"), and longer strings are never truncated.
		while(strHex.length() < nLength){
			strHex = "0"+strHex;
		}
		return strHex;
	} // end hexFormat method

	public int getInt(byte[] bytes) {
		int n = 0;
		for(int i = 0; i < bytes.length; i++) {
			n <<= 8;
			n |= bytes[i] & 0xFF;
		}
		return n;
	}
} // end UUIDGenerator class
