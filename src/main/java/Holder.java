/**
 * Present generic integer value as object.
 */
public class Holder {
    /**
     * There is no setter, so the value is fixed at construction.
     */
    int value = 0;

    public Holder(int initvalue){
        value = initvalue;
    }

    public int getValue(){
        return value;
    }
}
