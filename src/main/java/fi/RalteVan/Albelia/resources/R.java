package fi.RalteVan.Albelia.resources;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static final int providerpaths=0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static final int default_web_client_id=0x7f0b0019;

    public static final int gcm_defaultSenderId=0x7f0b001c;

    public static final int google_app_id=0x7f0b001d;
  }
}
