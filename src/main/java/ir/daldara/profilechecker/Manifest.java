/*
 * Holds the name string of the app's C2D_MESSAGE permission as a constant.
 */
package ir.daldara.profilechecker;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ir.daldara.profilechecker.permission.C2D_MESSAGE";
  }
  ;
}
