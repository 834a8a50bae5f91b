package com.here.android.restricted.common;

/**
 * Vector3d class with three float values
 */
public class Vector3d {

    private float x;

    private float y;

    private float z;

    /**
     * Create a new Vector3d instance. All values are 0
     */
    public Vector3d () {
    }

    /**
     * Create a new Vector3d instance with given values.
     *
     * @param x     the x value
     * @param y     the y value
     * @param z     the z value
     */
    public Vector3d (float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Get x value
     *
     * @return      x value
     */
    public float getX() {
        return x;
    }

    /**
     * Get y value
     *
     * @return      y value
     */
    public float getY() {
        return y;
    }

    /**
     * Get z value
     *
     * @return      z value
     */
    public float getZ() {
        return z;
    }

    /**
     * Set x value
     *
     * @param x     x value
     */
    public void setX(float x) {
        this.x = x;
    }


    /**
     * Set y value
     *
     * @param y     y value
     */
    public void setY(float y) {
        this.y = y;
    }


    /**
     * Set z value
     *
     * @param z     z value
     */
    public void setZ(float z) {
        this.z = z;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // floatToIntBits gives each float a fixed bit pattern, so the hash agrees with equals
        // below: NaN hashes the same as NaN, and 0.0f differs from -0.0f.
        result = prime * result + Float.floatToIntBits(x);
        result = prime * result + Float.floatToIntBits(y);
        result = prime * result + Float.floatToIntBits(z);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if ( !(obj instanceof Vector3d))
            return false;
        Vector3d other = (Vector3d) obj;
        // Compares bit patterns rather than using ==, so a NaN component equals itself and 0.0f
        // does not equal -0.0f. This keeps equals reflexive and consistent with hashCode.
        if (Float.floatToIntBits(x) != Float.floatToIntBits(other.x))
            return false;
        if (Float.floatToIntBits(y) != Float.floatToIntBits(other.y))
            return false;
        if (Float.floatToIntBits(z) != Float.floatToIntBits(other.z))
            return false;
        return true;
    }

}
