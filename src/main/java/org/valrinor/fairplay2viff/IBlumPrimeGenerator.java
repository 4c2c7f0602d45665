package org.valrinor.fairplay2viff;

/**
 * Chooses the field of the generated program's values.
 */
public interface IBlumPrimeGenerator {
	/**
	 * @return k, for values of the given size in bits to live in GF(find_prime(2**k, blum=True))
	 */
	public int generateBlumPrime(int size);
}
