/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package kaup.vin.cars;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "kaup.vin.cars.permission.C2D_MESSAGE";
    }
}
