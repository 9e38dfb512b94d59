// Stand-in for bendable_cuboids' BendableCuboid: a model cuboid that keeps how far it is bent (radians).
package com.zigythebird.bendable_cuboids.impl;

public class BendableCuboid {
    private float bend;

    public float getBend() {
        return bend;
    }

    public void setBend(float bend) {
        this.bend = bend;
    }
}
