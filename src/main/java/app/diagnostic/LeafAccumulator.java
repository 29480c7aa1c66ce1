package app.diagnostic;

/**
 * Holds Leaf nodes with key value pair or Object
 */
public class LeafAccumulator extends AccumulatorNode {
    /**
     * A leaf made with a String has objectValue set to default_value. A leaf made with an Object
     * has a null value.
     */
    private String name;
    private String value;
    private Object objectValue = LeafAccumulator.default_value;
    /**
     * A sentinel for "no object value"; LeafAccumulatorToJSONValue checks for it.
     */
    public final static int default_value=-999999999;

    /**
     * Use of this constructor will result in this leaf accumulator to be returned as an object
     */
    public LeafAccumulator(String name, Object objectValue) {
        this.name = name;
        this.objectValue = objectValue;
    }

    /**
     * Use of this constructor will result in this leaf accumulator to be returned as a String
     */
    public LeafAccumulator(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
    public Object getObjectValue() {
        return objectValue;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public LeafAccumulator clone()
    {
        // The String constructor is used, and then objectValue is copied, so both fields match the
        // original.
        LeafAccumulator clone = new LeafAccumulator(name,value);
        clone.objectValue = objectValue;
        return clone;
    }
}
