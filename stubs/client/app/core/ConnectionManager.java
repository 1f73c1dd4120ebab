// Stand-in for Google Play services' GmsClientSupervisor: only its lock (nothing binds to the Play services app here).
package app.core;

public final class ConnectionManager {
    public final Object lock = new Object();
}
