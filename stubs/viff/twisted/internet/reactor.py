# Stand-in for Twisted's reactor, written for this project: a plain select()
# loop over registered sockets and timed calls, as module-level functions.
# Leaves out: threads, signals, SSL, process/UDP support, listenTCP/connectTCP.
# An exception in any handler prints its traceback and exits the process with 1.
import heapq, select, sys, time
from twisted.internet.defer import Failure, _die

_readers, _writers, _timers = {}, {}, []
_state = {'running': False, 'seq': 0}


def callLater(delay, f, *args, **kw):
    _state['seq'] += 1
    heapq.heappush(_timers, (time.time() + delay, _state['seq'], f, args, kw))


def addReader(sock, f):
    _readers[sock] = f


def removeReader(sock):
    _readers.pop(sock, None)


def addWriter(sock, f):
    _writers[sock] = f


def removeWriter(sock):
    _writers.pop(sock, None)


def stop():
    _state['running'] = False


def _call(f, *args, **kw):
    try:
        f(*args, **kw)
    except Exception:
        _die(Failure())


def run():
    _state['running'] = True
    while _state['running']:
        while _timers and _timers[0][0] <= time.time() and _state['running']:
            _, _, f, args, kw = heapq.heappop(_timers)
            _call(f, *args, **kw)
        if not _state['running']:
            break
        if not (_readers or _writers or _timers):
            sys.stderr.write("reactor: nothing left to wait for (no sockets, no timers)\n")
            sys.exit(1)
        timeout = max(0, _timers[0][0] - time.time()) if _timers else None
        r, w, _ = select.select(list(_readers), list(_writers), [], timeout)
        for s in r:
            if s in _readers and _state['running']:
                _call(_readers[s])
        for s in w:
            if s in _writers and _state['running']:
                _call(_writers[s])
