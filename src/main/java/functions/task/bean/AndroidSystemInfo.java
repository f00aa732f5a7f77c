package functions.task.bean;

import java.io.Serializable;

/**
 * Device description that DeviceInfo fills. The names are the obfuscated ones its callers use;
 * what each holds is noted beside it.
 */
public class AndroidSystemInfo implements Serializable {

    private String ooo0o0oo0; // package name
    private String ooo0o0oo;
    private String o000ooo00o;
    private String o00000ooo0; // model
    private String o0oooo00oo; // android id
    private String o0o0o0o00oo; // serial number
    private String oooo0o0o; // brand
    private String o0oo0oo0oo0; // MAC address
    private String ooo00oo0oo0; // SDK level
    private String oo000oo00oo; // subscriber id
    private String ooo0o000ooo00; // device id
    private int o000ooo00oo; // version code
    private String o0o0oo00oo00; // user agent
    private String o000oooo000oo00oo; // system setting
    private String o0o000ooo0oo0; // ROM name and version

    public void setOoo0o0oo0(String ooo0o0oo0) {
        this.ooo0o0oo0 = ooo0o0oo0;
    }

    public void setOoo0o0oo(String ooo0o0oo) {
        this.ooo0o0oo = ooo0o0oo;
    }

    public void setO000ooo00o(String o000ooo00o) {
        this.o000ooo00o = o000ooo00o;
    }

    public void setO00000ooo0(String o00000ooo0) {
        this.o00000ooo0 = o00000ooo0;
    }

    public void setO0oooo00oo(String o0oooo00oo) {
        this.o0oooo00oo = o0oooo00oo;
    }

    public void setO0o0o0o00oo(String o0o0o0o00oo) {
        this.o0o0o0o00oo = o0o0o0o00oo;
    }

    public void setOooo0o0o(String oooo0o0o) {
        this.oooo0o0o = oooo0o0o;
    }

    public void setO0oo0oo0oo0(String o0oo0oo0oo0) {
        this.o0oo0oo0oo0 = o0oo0oo0oo0;
    }

    public void setOoo00oo0oo0(String ooo00oo0oo0) {
        this.ooo00oo0oo0 = ooo00oo0oo0;
    }

    public void setOo000oo00oo(String oo000oo00oo) {
        this.oo000oo00oo = oo000oo00oo;
    }

    public void setOoo0o000ooo00(String ooo0o000ooo00) {
        this.ooo0o000ooo00 = ooo0o000ooo00;
    }

    public void setO000ooo00oo(int o000ooo00oo) {
        this.o000ooo00oo = o000ooo00oo;
    }

    public void setO0o0oo00oo00(String o0o0oo00oo00) {
        this.o0o0oo00oo00 = o0o0oo00oo00;
    }

    public void setO000oooo000oo00oo(String o000oooo000oo00oo) {
        this.o000oooo000oo00oo = o000oooo000oo00oo;
    }

    public void setO0o000ooo0oo0(String o0o000ooo0oo0) {
        this.o0o000ooo0oo0 = o0o000ooo0oo0;
    }
}
