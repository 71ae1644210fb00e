/*
 * Exposes the app's GCM message permission name as a string constant inside a nested permission
 * class.
 */
package net.raltavo.intellitrack;

public final class Manifest
{
    public static final class permission
    {
        
        /**
         * Permission required to use GCM.
         *
         */
        public static final  java.lang.String
                C2D_MESSAGE="net.raltavo.intellitrack.permission.C2D_MESSAGE";
    }
}
