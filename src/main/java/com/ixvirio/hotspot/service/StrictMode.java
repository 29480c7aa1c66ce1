/*
 * Relaxes Android's thread policy for the calling thread using reflection only. The constructor
 * locates StrictMode, its nested ThreadPolicy and ThreadPolicy.Builder classes, and creates a
 * Builder. permitAll() then builds a permit-all policy and installs it.
 */
package com.ixvirio.hotspot.service;

import java.lang.reflect.Constructor;

public class StrictMode 
{
	private Class<?> strictMode;
	private Object strictModePolicyBuilder;
	private Class<?> threadPolicy;
	private Class<?> threadPolicyBuilder;
	
	public StrictMode()
	{
		threadPolicy = null;
		threadPolicyBuilder = null;
		strictModePolicyBuilder = null;
		strictMode = null;
		
		try {
            strictMode = Class.forName("android.os.StrictMode");
            Class<?>[] subclasses = strictMode.getClasses();
            for(int i=0;i<subclasses.length;++i) {
                if(subclasses[i].getName().equals("android.os.StrictMode$ThreadPolicy")) {
                    threadPolicy = subclasses[i];
                    break;
                }
            }
            // If ThreadPolicy was not found this throws, and the catch below leaves the builder
            // null.
            subclasses = threadPolicy.getClasses();
            for(int i=0;i<subclasses.length;++i) {
                if(subclasses[i].getName().equals("android.os.StrictMode$ThreadPolicy$Builder")) {
                    threadPolicyBuilder = subclasses[i];
                    break;
                }
            }
            Constructor<?> constructor = threadPolicyBuilder.getConstructor();
            strictModePolicyBuilder = constructor.newInstance();
        } 
        catch (ClassNotFoundException e) {
            // A missing StrictMode class, like other reflection failures, leaves the builder null
            // so permitAll() does nothing.
        }
        catch (Exception e) {
        }
	}

	public void permitAll()
	{
		if (strictModePolicyBuilder != null)
		{
			try {
		        // The builder's permitAll() returns the builder, which is kept and then built into
		        // a policy object.
		        strictModePolicyBuilder = threadPolicyBuilder.getMethod("permitAll",(Class[])null).invoke(strictModePolicyBuilder,(Object[])null);
		        Object policy = threadPolicyBuilder.getMethod("build", (Class[])null).invoke(strictModePolicyBuilder, (Object[])null);
		        // setThreadPolicy is static, hence the null receiver; any failure in these calls
		        // is swallowed.
		        strictMode.getMethod("setThreadPolicy", threadPolicy).invoke(null,new Object[]{policy});
		    }
		    catch (Exception e) {
		    }
		}
	}
}
