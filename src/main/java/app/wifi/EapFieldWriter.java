package app.wifi;

import android.net.wifi.WifiConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *         This is a utility class for writing EAP fields indirectly to the {@link WifiConfiguration} class
 *         through reflection.
 */
public class EapFieldWriter
{
    private static EapFieldWriter instance;

    private Method setValueMethod;

    private EapField[] eapFields;

    /**
     * Initiate a search for all field names belonging to the {@link WifiConfiguration} class which
     * belong to the set defined by {@link EapField}, and look up the setValue method of the enterprise field class.
     */
    private EapFieldWriter()
    {
        // Names must match public field names of WifiConfiguration exactly; an entry with no match
        // keeps a null field and setEapField then returns false for it.
        eapFields = new EapField[]
            { new EapField("eap"), 
              new EapField("phase2"), 
              new EapField("identity"), 
              new EapField("anonymous_identity"), 
              new EapField("ca_cert"), 
              new EapField("client_cert"), 
              new EapField("password"), 
              new EapField("private_key")};
        
        try
        {
            // getFields returns only public fields, so a hidden or private EAP field is never
            // matched.
            for(Field field : WifiConfiguration.class.getFields())
            {
                for(EapField eapField : eapFields)
                {
                    if(field.getName().equals(eapField.name))
                    {
                        eapField.field = field;
                        break;
                    }
                }
            }
            
            // Takes the first public method named setValue regardless of its parameter list;
            // invoke later passes one String argument.
            for(Method method : (Class.forName("android.net.wifi.WifiConfiguration$EnterpriseField").getMethods()))
                if(method.getName().equals("setValue"))
                {
                    setValueMethod = method;
                    break;
                }
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * @return singleton instance of class to which this method belongs, implying the static search for fields only need to run once.
     */
    public static EapFieldWriter getInstance()
    {
        // Not synchronized; two threads calling this first at the same time can each build an
        // instance.
        if (instance == null)
            instance = new EapFieldWriter();
        
        return instance;
    }
    
    /**
     * Write <code>value</code> to field <code>name</code> in instance of {@link WifiConfiguration}.
     * 
     * @param name EAP field in {@link WifiConfiguration} to write to.
     * @param value EAP setting value to write
     * @param conf instance of {@link WifiConfiguration} to write value to 
     * @return true if successful, or false if failed. 
     */
    boolean setEapField(String name, String value, WifiConfiguration conf)
    {
        boolean res = false;
        Field field = null;

        // Lookup is by exact, case-sensitive name; an unknown name leaves field null and the
        // method returns false without writing.
        for(EapField eapField : eapFields)
        {
            if(name.equals(eapField.name))
            {
                field = eapField.field;
                break;
            }
        }
        
        if(field != null)
        {
        try
            {
                // The field holds an enterprise-field object per configuration, so setValue is
                // called on that object rather than replacing the field itself.
                setValueMethod.invoke(field.get(conf), value);
                res = true;
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch(IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch(InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }
        
        return res;
    }
    
    /**
     * Data struct class which holds EAP type {@link Field} instances and names of the fields
     * as String values.
     *
     */
    private class EapField
    {
        /**
         * Name as listed in the constructor; field stays null until a matching WifiConfiguration
         * field is found.
         */
        String name;
        Field field;
        
        EapField(String name)
        {
            this.name = name;
        }
    }
}
