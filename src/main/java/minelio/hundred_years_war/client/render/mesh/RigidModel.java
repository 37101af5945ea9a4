/*
 * Lets a model expose the RigidModelMesh built for it.
 */
package minelio.hundred_years_war.client.render.mesh;

public interface RigidModel {
    RigidModelMesh rigidMesh();
}
