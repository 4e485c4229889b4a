/*
 * Holds the permission string for cloud-to-device messages.
 */
package br.com.melveto.ntcomdsc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="br.com.example.ntcomdsc.permission.C2D_MESSAGE";
    }
}
