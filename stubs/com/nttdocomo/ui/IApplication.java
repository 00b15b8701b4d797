// Stand-in for the phone runtime (i-appli): com.nttdocomo.ui.IApplication and the host's start.
package com.nttdocomo.ui;

/** The application. main(args) plays the phone: it builds the class args[0] and starts it. */
public abstract class IApplication {
    private static volatile IApplication current;

    public IApplication() {
        current = this;
    }

    /** Runs the application (on a thread of its own). */
    public abstract void start();

    /** Called when returning from suspension (never, here). */
    public void resume() {
    }

    public static IApplication getCurrentApp() {
        return current;
    }

    /** Ends the application: exits the VM and never returns. */
    public final void terminate() {
        System.exit(0);
        throw new IllegalStateException("unreachable");
    }

    /** Type 1 opens a browser on args[0]: printed here. */
    public void launch(int type, String[] args) {
        String target = args != null && args.length > 0 ? args[0] : "";
        System.out.println("launch(" + type + "): " + target);
    }

    /** The URL the application was downloaded from. */
    public String getSourceURL() {
        return "http://localhost/";
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        if (args.length < 1) {
            System.err.println("usage: IApplication <application class>");
            System.exit(2);
        }
        IApplication app = (IApplication) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        current = app;
        new Thread(app::start, "i-appli").start();
    }
}
