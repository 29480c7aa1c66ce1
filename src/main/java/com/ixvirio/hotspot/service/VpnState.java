/*
 * States VpnControllerPwf moves through, each with an int code; fromValue maps a code back and
 * returns null for an unknown one, such as 3.
 */
package com.ixvirio.hotspot.service;

public enum VpnState  {
   INACTIVE(0),   // state on fresh install.
   INITIALISED(1), // after vpn init
   CONNECTED(2);

   public final int value;
   
   private VpnState(int value){
       this.value = value;
   }
   
   public static VpnState fromValue(int value) {
       for (VpnState type : values()) {
           if (type.value == value)
               return type;
       }
       return null;
   }
    
}
