# Stand-in for VIFF's viff.util, written for this project (see
# viff/__init__.py for what it leaves out): only find_prime.


def is_prime(n):
    """Miller-Rabin with the first 12 primes as bases: exact for n < 3.3 * 10**24."""
    bases = (2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37)
    if n < 2:
        return False
    for p in bases:
        if n % p == 0:
            return n == p
    d, s = n - 1, 0
    while d % 2 == 0:
        d, s = d // 2, s + 1
    for a in bases:
        x = pow(a, d, n)
        if x in (1, n - 1):
            continue
        for _ in range(s - 1):
            x = x * x % n
            if x == n - 1:
                break
        else:
            return False
    return True


def find_prime(lower_bound, blum=False):
    """The least prime >= lower_bound (with blum=True: the least such prime = 3 mod 4)."""
    n = max(int(lower_bound), 2)
    while not (is_prime(n) and (not blum or n % 4 == 3)):
        n += 1
    return n
