# Stand-in for VIFF's viff.field, written for this project (see
# viff/__init__.py for what it leaves out): prime fields only, no GF(2^8),
# no division/inverse, no square roots, no bit access.

_fields = {}


class FieldElement(object):
    """An element of GF(modulus); .value is an int in 0..modulus-1."""
    __slots__ = ('value',)
    modulus = None

    def __init__(self, value):
        if isinstance(value, FieldElement):
            value = value.value
        self.value = value % self.modulus

    def _other(self, other):
        if isinstance(other, FieldElement):
            if other.modulus != self.modulus:
                raise TypeError("field elements of different fields: GF(%d), GF(%d)"
                                % (self.modulus, other.modulus))
            return other.value
        if isinstance(other, (int, long)):
            return other
        return None

    def _op(self, other, f):
        v = self._other(other)
        return NotImplemented if v is None else self.__class__(f(self.value, v))

    def __add__(self, o): return self._op(o, lambda a, b: a + b)
    def __sub__(self, o): return self._op(o, lambda a, b: a - b)
    def __mul__(self, o): return self._op(o, lambda a, b: a * b)
    def __rsub__(self, o): return self._op(o, lambda a, b: b - a)
    __radd__, __rmul__ = __add__, __mul__

    def __neg__(self):
        return self.__class__(-self.value)

    def __eq__(self, o):
        v = self._other(o)
        return NotImplemented if v is None else self.value == v % self.modulus

    def __ne__(self, o):
        r = self.__eq__(o)
        return r if r is NotImplemented else not r

    def __hash__(self):
        return hash((self.modulus, self.value))

    def signed(self):
        """The value as a signed int: values above modulus//2 count as value - modulus."""
        return self.value - self.modulus if self.value > self.modulus // 2 else self.value

    def __str__(self):
        return "{%d}" % self.value
    __repr__ = __str__


def GF(modulus):
    """The class of elements of the prime field GF(modulus); one class per modulus."""
    if modulus not in _fields:
        _fields[modulus] = type("GFElement", (FieldElement,), {'modulus': modulus, '__slots__': ()})
    return _fields[modulus]
