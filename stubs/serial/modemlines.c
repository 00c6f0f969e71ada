/*
 * Stand-in for a serial port's modem lines: a pseudo-terminal (socat's COM<n>) has none, so
 * TIOCMGET/TIOCMSET/TIOCMBIS/TIOCMBIC fail on it and jssc's setParams returns false. Loaded with
 * LD_PRELOAD, this ioctl lets those four succeed where the real call fails, reporting DSR, CTS and
 * CD. Every other call goes to the real ioctl.
 * Build: gcc -shared -fPIC -o target/libmodemlines.so stubs/serial/modemlines.c -ldl
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdarg.h>
#include <sys/ioctl.h>

int ioctl(int fd, unsigned long request, ...)
{
    static int (*real_ioctl)(int, unsigned long, ...);
    va_list args;
    void *arg;
    int result;

    va_start(args, request);
    arg = va_arg(args, void *);
    va_end(args);
    if (!real_ioctl)
        real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
    result = real_ioctl(fd, request, arg);
    if (result < 0 && (request == TIOCMGET || request == TIOCMSET || request == TIOCMBIS || request == TIOCMBIC)) {
        if (request == TIOCMGET && arg)
            *(int *) arg = TIOCM_DSR | TIOCM_CTS | TIOCM_CD;
        return 0;
    }
    return result;
}
