package voice;

/**
 * One voice message of a device, as GetVoiceList / GetVoiceNew return it.
 */
public class VoiceItem {

    private String voiceId;
    private String path;
    private String createTime;
    private String length;
    /** true when the device recorded it, false when it was sent from the app or server. */
    private boolean fromDevice;

    public String getVoiceId() {
        return voiceId;
    }

    public void setVoiceId(String voiceId) {
        this.voiceId = voiceId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public boolean isFromDevice() {
        return fromDevice;
    }

    public void setFromDevice(boolean fromDevice) {
        this.fromDevice = fromDevice;
    }
}
