/*
 * Stand-in servers (test side): starts and stops the member server stand-in and the weather
 * stand-in together, for tests and the start.
 */
package com.lanratra.ibraceletplus.smartwristband3.stub;

public final class StubServers {

    private StubServers() {
    }

    public static void start() {
        MemberServer.start();
        WeatherServer.start();
    }

    public static void stop() {
        MemberServer.stop();
        WeatherServer.stop();
    }
}
