/*
 * Message that carries only a type string set through setType; its handle() does nothing.
 */
package app.core;

public class TypedMessage extends BaseMessage {

    private String mType;

    @Override
    public void handle() {

    }


    public void setType(String mType) {
        this.mType = mType;
    }
    public String getType() {
        return mType;
    }
}
