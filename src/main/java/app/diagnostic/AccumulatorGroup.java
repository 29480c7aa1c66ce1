package app.diagnostic;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure to hold a group of accumulators. Has the ability
 * to have parent-child hierarchy and Leaf nodes could hold value
 * or object-value.
 */
public class AccumulatorGroup extends AccumulatorNode {
    private String name; // Accumulator Group Name
    private List<AccumulatorNode> children; // Holder the group children
    //Key = Accumulator Node Name, value = index of each occurrence in the children list
    private Map<String, List<Integer>> indexByName = new HashMap<>();

    /**
     * Empty Accumulator Group
     */
    public AccumulatorGroup(String name) {
        this.name = name;
        children  = new ArrayList<>();
    }

    /**
     * The index must be recorded before the node is appended, so it equals the node's position in
     * children.
     */
    private void addNode(AccumulatorNode node)
    {
        synchronized (children) {
            // Prevent ConcurrentModification Exception, while synching the accumulator.
            if(indexByName.containsKey(node.getName()))
            {
                // Both branches of the ternary yield children.size().
                indexByName.get(node.getName()).add(children.size() == 0? 0:children.size());
                children.add(node);
            }
            else
            {
                List<Integer> indices = new ArrayList<>();
                indices.add(children.size());
                indexByName.put(node.getName(), indices);
                children.add(node);
            }
        }
    }

    public void addLeafAccumulator(LeafAccumulator child) {
        addNode(child);
    }

    public void addAccumulator(AccumulatorGroup child) {
        addNode(child);
    }

    /**
     * Remove Accumulator from the group
     */
    public void removeAccumulator(String key)
    {
        synchronized (children) {
            // Prevent ConcurrentModification Exception
            // Drop the nodes themselves and rebuild the index, since positions shift.
            List<AccumulatorNode> kept = new ArrayList<>(children);
            children.clear();
            indexByName.clear();
            for (AccumulatorNode node : kept) {
                if (key == null ? node.getName() != null : !key.equals(node.getName()))
                    addNode(node);
            }
        }
    }

    /**
     * Update the Leaf Accumulator in the group
     */
    public void updateLeafAccumulator(LeafAccumulator child) {
        // The old entry is removed, so lookups by name find only the new leaf.
        removeAccumulator(child.getName());
        addNode(child);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the Single string value for the the Leaf node
     * @param key the leaf node name
     * @return String Value of Leaf node
     */
    public String getValue(String key)
    {
        synchronized (children) {
            // Prevent ConcurrentModification Exception, while synching the accumulator.
            List<Integer> indices = indexByName.get(key);
            if(indices != null)
            {
                for(int index : indices)
                {
                    if (children.get(index) instanceof LeafAccumulator)
                        return ((LeafAccumulator)children.get(index)).getValue();
                }
                return null;
            }
            return null;
        }
    }

    /**
     * Check if the sub Accumulator Group does contains in the current Accumulator group
     * @param key the child AccumulatorGroup name
     */
    public boolean hasChildAccumulator(String key) {
        synchronized (children) {
            // Prevent ConcurrentModification Exception, while synching the accumulator.
            List<Integer> indices = indexByName.get(key);
            if(indices != null)
            {
                for(int index : indices)
                {
                    if (children.get(index) instanceof AccumulatorGroup)
                        return true;
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Gets all children accumulator groups with the given accumulator Name
     * @param key the child accumulator group name
     * @return them as a list of {@link AccumulatorGroup}
     */
    public List<AccumulatorGroup> getAllAccumulators(String key) {
        synchronized (children) {
            // Prevent ConcurrentModification Exception, while synching the accumulator.
            List<AccumulatorGroup> result = null;
            List<Integer> indices = indexByName.get(key);
            if(indices != null) {
                result = new ArrayList<>();
                for (int index : indices) {
                    result.add((AccumulatorGroup) children.get(index));
                }
            }
            return result;
        }
    }

    /**
     * Returns all the string values in cas of multiple Leaf Accumulators
     * @param key Leaf Accumulator name
     * @return List of String values of Leaf node
     */
    public List<String> getAllValues(String key) {
        synchronized (children) {
            // Prevent ConcurrentModification Exception, while synching the accumulator.
            List<String> result = null;
            List<Integer> indices = indexByName.get(key);
            if(indices != null) {
                result = new ArrayList<>();
                for (int index : indices) {
                    result.add(((LeafAccumulator)children.get(index)).getValue());
                }
            }
            return result;
        }
    }

    /**
     * Get Accumulator Group instance form the parent
     * @param key Accumulator Group Name
     */
    public AccumulatorGroup getAccumulator(String key)
    {
        synchronized (children) {
            // Prevent ConcurrentModification Exception, while synching the accumulator.
            List<Integer> indices = indexByName.get(key);
            if(indices != null)
            {
                for(int index : indices)
                {
                    if (children.get(index) instanceof AccumulatorGroup)
                        return (AccumulatorGroup) children.get(index);
                }
                return null;
            }
            return null;

        }
    }

    /**
     * Update the value of the leaf Node
     * @param key Leaf node name
     */
    public void updateValue(String key, String newValue)
    {
        synchronized (children) {
            // Prevent ConcurrentModification Exception, while synching the accumulator.
            List<Integer> indices = indexByName.get(key);
            if(indices != null)
            {
                for(int index : indices)
                {
                    if(children.get(index) instanceof LeafAccumulator)
                    {
                        children.set(index,new LeafAccumulator(key, newValue));
                        return;
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Return a deep copy of the current AccumulatorGroup
     */
    @Override
    public AccumulatorGroup clone()
    {
        AccumulatorGroup clone;
        synchronized (children)
        {
            clone = new AccumulatorGroup(name);
            for(AccumulatorNode node : children)
            {
                clone.children.add(node.clone());
            }
            for(Map.Entry<String, List<Integer>> entry:indexByName.entrySet())
            {
                List<Integer> copy = new ArrayList<>();
                for(int i : entry.getValue())
                {
                    copy.add(i);
                }
                clone.indexByName.put(entry.getKey(),copy);
            }
        }
        return clone;
    }

    /**
     * Return the string value for the currents all child node
     * while preserving the hierarchical order.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        synchronized (children)
        {
            try {
                json.put(name, toJsonObject());
            } catch (JSONException e) {
                Log.e("OMAccumulator", e.getMessage());
            }
        }
        return json.toString();
    }

    private JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try
        {
            // List of indices that have multiple elements with the same name, which have been added to a JSONArray
            List<Integer> processedArrayIndices = new ArrayList<>();
            for (AccumulatorNode child : children)
            {
                List<Integer> indices = indexByName.get(child.getName());
                if (indices == null || indices.size() == 1)
                {
                    // Unique child name in current list, add to JSON Object as is
                    if (child instanceof LeafAccumulator) {
                        result.put(child.getName(), LeafAccumulatorToJSONValue((LeafAccumulator) child));
                    } else if (child instanceof AccumulatorGroup) {
                        result.put(child.getName(), ((AccumulatorGroup) child).toJsonObject());
                    }
                } else {
                    // Convert to JSON Array, add items that have the same child name (unique index)
                    JSONArray arrayObject = new JSONArray();
                    String name = "";
                    for (int index : indices)
                    {
                        // Skip if processed
                        if (processedArrayIndices.contains(index))
                            continue;
                        child = children.get(index);
                        if (child != null)
                        {
                            name = child.getName();
                            if (child instanceof LeafAccumulator) {
                                arrayObject.put(LeafAccumulatorToJSONValue((LeafAccumulator) child));
                            } else if (child instanceof AccumulatorGroup) {
                                arrayObject.put(((AccumulatorGroup) child).toJsonObject());
                            }
                        }
                        processedArrayIndices.add(index);
                    }
                    if (arrayObject.length() > 0) {
                        result.put(name, arrayObject);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            Log.e("OMAccumulator", e.getMessage());
        }
        return result;
    }

    /**
     * An Integer equal to default_value means no object was given, so the String value is used
     * instead.
     */
    private Object LeafAccumulatorToJSONValue(LeafAccumulator child)
    {
        if(child.getObjectValue() instanceof Integer)
        {
            if(child.getObjectValue().equals(LeafAccumulator.default_value))
            {
                return child.getValue();
            }
            else
            {
                return child.getObjectValue();
            }
        }
        else
        {
            return child.getObjectValue();
        }
    }

    /**
     * Returns the live list; callers should synchronize on it before iterating.
     */
    public List<AccumulatorNode> getList()
    {
        return children;
    }
}
