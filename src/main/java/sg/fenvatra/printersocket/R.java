package sg.fenvatra.printersocket;

public final class R {
    private R() {}
}
