/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package guru.gnom_dev;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "guru.gnom_dev.permission.C2D_MESSAGE";
  }
}
