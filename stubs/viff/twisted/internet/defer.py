# Stand-in for Twisted's twisted.internet.defer, written for this project.
# Leaves out: DeferredList, inlineCallbacks, cancellation, timeouts, debugging.
# Unlike Twisted, a failure that reaches the end of a callback chain is not
# kept for later: its traceback is printed to stderr and the process exits 1.
import os, sys, traceback


class AlreadyCalledError(Exception):
    pass


class Failure(object):
    """An exception caught in a callback, with its formatted traceback."""
    def __init__(self, exc=None):
        if exc is None:
            self.type, self.value, self.tb = sys.exc_info()
        else:
            self.type, self.value, self.tb = type(exc), exc, None
        self.text = ''.join(traceback.format_exception(self.type, self.value, self.tb))

    def getTraceback(self):
        return self.text

    def check(self, *types):
        for t in types:
            if issubclass(self.type, t):
                return t
        return None

    def raiseException(self):
        raise self.type, self.value, self.tb


def _die(failure):
    sys.stdout.flush()
    sys.stderr.write("Unhandled error in Deferred:\n" + failure.getTraceback())
    sys.stderr.flush()
    os._exit(1)


def _passthru(x):
    return x


class Deferred(object):
    def __init__(self):
        self.called = False
        self.result = None
        self._chain = []
        self._paused = 0
        self._running = False  # True while callbacks run: later ones are queued

    def addCallbacks(self, callback, errback=None, callbackArgs=(),
                     callbackKeywords={}, errbackArgs=(), errbackKeywords={}):
        self._chain.append(((callback, callbackArgs, callbackKeywords),
                            (errback or _passthru, errbackArgs, errbackKeywords)))
        if self.called:
            self._run()
        return self

    def addCallback(self, f, *args, **kw):
        return self.addCallbacks(f, None, args, kw)

    def addErrback(self, f, *args, **kw):
        return self.addCallbacks(_passthru, f, errbackArgs=args, errbackKeywords=kw)

    def addBoth(self, f, *args, **kw):
        return self.addCallbacks(f, f, args, kw, args, kw)

    def callback(self, result):
        if self.called:
            raise AlreadyCalledError()
        self.called = True
        self.result = result
        self._run()

    def errback(self, fail=None):
        if not isinstance(fail, Failure):
            fail = Failure(fail)
        self.callback(fail)

    def _resume(self, result):
        self._paused -= 1
        self.result = result
        self._run()

    def _run(self):
        if self._paused or self._running:
            return
        while self._chain:
            cb, eb = self._chain.pop(0)
            f, args, kw = eb if isinstance(self.result, Failure) else cb
            self._running = True
            try:
                self.result = f(self.result, *args, **kw)
            except Exception:
                self.result = Failure()
            self._running = False
            if isinstance(self.result, Deferred):
                # Pause until the returned Deferred fires, then go on with its result.
                inner, self.result = self.result, None
                self._paused += 1
                inner.addBoth(lambda r: self._resume(r))
                return
        if isinstance(self.result, Failure):
            _die(self.result)


def succeed(result):
    d = Deferred()
    d.callback(result)
    return d


def fail(failure=None):
    d = Deferred()
    d.errback(failure)
    return d


def gatherResults(deferreds):
    """Deferred firing with the list of results of deferreds (in order).
    The callbacks it adds pass each result on unchanged."""
    d, results, left = Deferred(), [None] * len(deferreds), [len(deferreds)]
    if not deferreds:
        d.callback([])

    def ok(r, i):
        results[i] = r
        left[0] -= 1
        if left[0] == 0 and not d.called:
            d.callback(results)
        return r

    def bad(f):
        if not d.called:
            d.errback(f)
        return f
    for i, x in enumerate(deferreds):
        x.addCallbacks(ok, bad, callbackArgs=(i,))
    return d
