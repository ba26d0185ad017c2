package tv.danmaku.bili.api.device;

/**
 * 设备的固定信息和系统属性.与DeviceInfo中属性类似
 * 
 * 
 */
public class DeviceDefine {
    /** 品牌 */
    public static final String BRAND = "brand";
    /** 手机型号 */
    public static final String MODEL = "model";
    /** sdk版本 */
    public static final String SDK = "sdk";
    /** android版本 */
    public static final String RELEASE = "release";

    /** 当前使用的网络类型 */
    public static final String NETWORKTYPE = "NetworkType";
    /** PHONE类型 */
    public static final String PHONETYPE = "PhoneType";
    /** 手机网络IMSI */
    public static final String IMSI = "imsi";
    /** 手机网络IMEI */
    public static final String IMEI = "imei";
    /** 手机卡所属运营商 */
    public static final String SIMOPERATOR = "SimOperator";
    /** 运营商名字 */
    public static final String PROVIDERSNAME = "ProvidersName ";
    /** 软件版本*/
    public static final String SOFTWAREVERSION = "SoftwareVersion";
    /** 手机号码*/
    public static final String LINE1NUMBER = "Line1Number";
    /** 网络所在国家ISO*/
    public static final String NETWORKCOUNTRYISO = "NetworkCountryIso";
    /** 手机卡（SIM） 所在国家*/
    public static final String SIMCOUNTRYISO = "SimCountryIso";
    /** 手机接入网络运营商*/
    public static final String NETWORKOPERATOR = "NetworkOperator";
    /** 手机接入网络运营商名字*/
    public static final String NETWORKOPERATORNAME = "NetworkOperatorName";
    /** sim卡运营商名字*/
    public static final String SIMOPERATORNAME = "SimOperatorName";
    /** sim卡串号*/
    public static final String SIMSERIALNUMBER = "SimSerialNumber";
    /** sim卡状态*/
    public static final String SIMSTATE = "SimState";
    /** 语音信箱号码*/
    public static final String VOICEMAILNUMBER = "VoiceMailNumber";
    
    /** 设备分辨率*/
    public static final String DISPLAY = "Display";
}
