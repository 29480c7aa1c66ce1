// Declares the platform parcelable for the AIDL compiler (no framework.aidl on this machine).
package android.content;

parcelable Intent;
