package unnamed;

/**
 * A phone message: the sender's avatar id and the text.
 */
final class PhoneBlock {

    private byte type;
    private String text;

    byte getType() {
        return type;
    }

    void setType(byte type) {
        this.type = type;
    }

    String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }
}
