package device;

import ttk.Session;

/**
 * Терминал, с которым работают команды ttk.commands: его открытая USB-сессия
 */
public class Pinpad {

    public Session ttkSession;

    public Pinpad(Session ttkSession) {
        this.ttkSession = ttkSession;
    }
}
