/*
 * Loads polygon meshes from the "arcana_meshes" array of a geometry JSON and draws them on bones
 * by name. Parsed results are cached per model resource until clear is called. load converts pixel
 * coordinates to blocks, normalises UVs by the texture size, pads triangles to quads and builds
 * shared smoothed normals per position. Three draw paths use this data: render with zero inflation
 * draws every face; render with inflation draws only back faces, expanded along smooth normals and
 * pushed away from the camera into a shell; renderFacing draws only front faces. facesViewer and
 * pushBack treat orthographic projection separately.
 */
package dev.arcana.race.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Polygon meshes read from the "arcana_meshes" section of a race model and drawn on their
 * bones, using the model's texture.
 */
public final class RaceMeshes {
    /**
     * smooth is a mutable vector shared by every vertex of one mesh entry at the same rounded
     * position, so adding a face normal updates all of them.
     */
    private record Vertex(float x, float y, float z, float u, float v, Vector3f smooth) {}

    /**
     * vertices always holds four corners, and normal is the unit flat normal of the first three.
     */
    private record Face(List<Vertex> vertices, Vector3f normal) {}

    /**
     * Maps model resource to bone name to faces. Entries stay until clear.
     */
    private static final Map<ResourceLocation, Map<String, List<Face>>> meshes = new HashMap<>();

    /** Extra distance an inflated shell is pushed away from the camera. */
    public static final float HULL_DEPTH = 0.06f;

    private RaceMeshes() {}

    /** Forget the loaded meshes so they are read again on next use. */
    public static void clear() {
        meshes.clear();
    }

    /**
     * Every failure, including a missing resource or malformed JSON, is rethrown as
     * IllegalStateException naming the model.
     */
    private static Map<String, List<Face>> load(final ResourceLocation model) {
        try (final var reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(model).openAsReader()) {
            final var root = JsonParser.parseReader(reader).getAsJsonObject();
            final var result = new HashMap<String, List<Face>>();
            if (!root.has("arcana_meshes")) {
                // A model without the section yields an empty map, which is cached, so it is not
                // read again.
                return result;
            }
            if (root.get("arcana_mesh_version").getAsInt() != 1) {
                throw new IllegalArgumentException("Unsupported Arcana mesh format");
            }
            // UVs are normalised with the texture size of the first geometry entry.
            final var description = root.getAsJsonArray("minecraft:geometry").get(0)
                    .getAsJsonObject().getAsJsonObject("description");
            final float width = description.get("texture_width").getAsFloat();
            final float height = description.get("texture_height").getAsFloat();
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("Invalid texture size");
            }
            for (final var element : root.getAsJsonArray("arcana_meshes")) {
                final var entry = element.getAsJsonObject();
                final var shared = entry.getAsJsonArray("vertices");
                // Several entries for the same bone append to one list.
                final var bucket = result.computeIfAbsent(
                        entry.get("bone").getAsString(), ignored -> new ArrayList<>());
                // Smoothing is per entry, so normals never blend across separate mesh entries.
                final var smoothing = new HashMap<Long, Vector3f>();
                final var faces = new ArrayList<Face>();
                for (final var faceElement : entry.getAsJsonArray("faces")) {
                    final var face = faceElement.getAsJsonObject();
                    final var indices = face.getAsJsonArray("vertices");
                    final var uv = face.getAsJsonArray("uv");
                    // Accepts only triangles and quads with one UV per vertex.
                    if (indices.size() < 3 || indices.size() > 4 || indices.size() != uv.size()) {
                        throw new IllegalArgumentException("Invalid mesh face");
                    }
                    final var vertices = new ArrayList<Vertex>();
                    for (int i = 0; i < indices.size(); i++) {
                        final var position = shared.get(indices.get(i).getAsInt()).getAsJsonArray();
                        final var texture = uv.get(i).getAsJsonArray();
                        // Vertices at the same position share one smoothed normal.
                        final float x = position.get(0).getAsFloat() / 16;
                        final float y = position.get(1).getAsFloat() / 16;
                        final float z = position.get(2).getAsFloat() / 16;
                        final var vertex = new Vertex(x, y, z,
                                texture.get(0).getAsFloat() / width,
                                texture.get(1).getAsFloat() / height,
                                smoothing.computeIfAbsent(place(x, y, z), k -> new Vector3f()));
                        // Summing the five values makes a NaN or infinity in any one of them
                        // non-finite, so one test rejects them all.
                        if (!Float.isFinite(vertex.x + vertex.y + vertex.z + vertex.u + vertex.v)) {
                            throw new IllegalArgumentException("Invalid mesh coordinate");
                        }
                        vertices.add(vertex);
                    }
                    // Degenerate faces are skipped.
                    final var a = vertices.get(0);
                    final var b = vertices.get(1);
                    final var c = vertices.get(2);
                    // Cross product of edges a→b and a→c. Its length is twice the triangle's area,
                    // and its direction follows the winding order.
                    final var winding = new Vector3f(b.x - a.x, b.y - a.y, b.z - a.z)
                            .cross(c.x - a.x, c.y - a.y, c.z - a.z);
                    // A squared length below 1e-10 means collinear or coincident corners.
                    if (winding.lengthSquared() < 1.0e-10) {
                        continue;
                    }
                    for (final var vertex : vertices) {
                        // The normal is added before normalising, so larger faces weigh more in
                        // the smoothed normal.
                        vertex.smooth.add(winding);
                    }
                    winding.normalize();
                    // Triangles become quads by repeating the last vertex.
                    if (vertices.size() == 3) {
                        // Quad-based buffers need four corners, so a triangle becomes a quad with
                        // two identical corners.
                        vertices.add(vertices.get(2));
                    }
                    faces.add(new Face(List.copyOf(vertices), winding));
                }
                // Runs after all faces of the entry are added. Sums near zero stay short, which
                // makes the inflated render skip faces that use them.
                for (final var sum : smoothing.values()) {
                    if (sum.lengthSquared() > 1e-12) {
                        sum.normalize();
                    }
                }
                bucket.addAll(faces);
            }
            return result;
        } catch (final Exception error) {
            throw new IllegalStateException("Could not load race attachment meshes: " + model, error);
        }
    }

    public static void render(
            final ResourceLocation model,
            final String bone,
            final PoseStack pose,
            final VertexConsumer buffer,
            final int light,
            final int overlay,
            final int color) {
        // Zero inflation takes the plain drawing path.
        render(model, bone, pose, buffer, light, overlay, color, 0f);
    }

    /**
     * Push every vertex {@code inflation} along its smooth normal and draw the faces turned away
     * from the viewer, pushed back from the camera.
     */
    public static void render(
            final ResourceLocation model,
            final String bone,
            final PoseStack pose,
            final VertexConsumer buffer,
            final int light,
            final int overlay,
            final int color,
            final float inflation) {
        // If load throws, computeIfAbsent caches nothing and the load is tried again on the next
        // call.
        final var faces = meshes.computeIfAbsent(model, RaceMeshes::load).get(bone);
        if (faces == null) {
            return;
        }
        final var pose4 = pose.last();
        // Vertices go through the pose matrix inside addVertex, and the face normal goes through
        // the pose's normal matrix.
        if (inflation == 0) {
            for (final var face : faces) {
                for (final var vertex : face.vertices) {
                    buffer.addVertex(pose4.pose(), vertex.x, vertex.y, vertex.z)
                            .setColor(color)
                            .setUv(vertex.u, vertex.v)
                            .setOverlay(overlay)
                            .setLight(light)
                            .setNormal(pose4, face.normal.x, face.normal.y, face.normal.z);
                }
            }
            return;
        }
        // Reused for each face to hold its four camera-space corners.
        final var projected = new Vector3f[4];
        for (final var face : faces) {
            // Skip faces with a vertex whose smoothed normal is too short to inflate along.
            if (face.vertices.stream().anyMatch(vertex -> vertex.smooth.lengthSquared() < 0.25f)) {
                continue;
            }
            for (int i = 0; i < 4; i++) {
                final var vertex = face.vertices.get(i);
                // Positions are transformed here, not in addVertex, because pushBack needs
                // camera-space points.
                projected[i] = pose4.pose().transformPosition(
                        vertex.x + vertex.smooth.x * inflation,
                        vertex.y + vertex.smooth.y * inflation,
                        vertex.z + vertex.smooth.z * inflation, new Vector3f());
            }
            final var facing = pose4.normal().transform(new Vector3f(face.normal));
            // Faces toward the viewer are dropped, so only the inside of the expanded shell is
            // drawn.
            if (facesViewer(facing, projected[0].x, projected[0].y, projected[0].z)) {
                continue;
            }
            for (int corner = 0; corner < 4; corner++) {
                final var vertex = face.vertices.get(corner);
                // Push the shell away from the camera.
                pushBack(projected[corner], inflation + HULL_DEPTH);
                buffer.addVertex(projected[corner].x, projected[corner].y, projected[corner].z)
                        .setColor(color)
                        .setUv(vertex.u, vertex.v)
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(facing.x, facing.y, facing.z);
            }
        }
    }

    /**
     * Render only faces that point toward the viewer.
     */
    public static void renderFacing(
            final ResourceLocation model,
            final String bone,
            final PoseStack pose,
            final VertexConsumer buffer,
            final int light,
            final int overlay,
            final int color) {
        final var faces = meshes.computeIfAbsent(model, RaceMeshes::load).get(bone);
        if (faces == null) {
            return;
        }
        final var pose4 = pose.last();
        final var position = new Vector3f();
        for (final var face : faces) {
            final var first = face.vertices.get(0);
            // Only the first vertex is transformed for the facing test. The vertices themselves
            // are transformed by addVertex.
            pose4.pose().transformPosition(first.x, first.y, first.z, position);
            final var facing = pose4.normal().transform(new Vector3f(face.normal));
            if (!facesViewer(facing, position.x, position.y, position.z)) {
                continue;
            }
            for (final var vertex : face.vertices) {
                buffer.addVertex(pose4.pose(), vertex.x, vertex.y, vertex.z)
                        .setColor(color)
                        .setUv(vertex.u, vertex.v)
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(facing.x, facing.y, facing.z);
            }
        }
    }

    /**
     * Moves a camera-space point {@code depth} further away from the camera along its view ray.
     */
    public static void pushBack(final Vector3f point, final float depth) {
        // ORTHOGRAPHIC_Z vertex sorting is used here as the sign of an orthographic projection.
        if (RenderSystem.getVertexSorting() == VertexSorting.ORTHOGRAPHIC_Z) {
            // Orthographic projection: no view ray to push along.
            return;
        }
        final float distance = point.length();
        // Avoids dividing by a distance near zero at the camera origin.
        if (distance > 0.0001f) {
            // Scaling by 1 + depth/distance makes the new length exactly distance + depth.
            point.mul(1f + depth / distance);
        }
    }

    /**
     * Whether a face with the given camera-space normal, through the given camera-space point,
     * faces the viewer.
     */
    public static boolean facesViewer(final Vector3f normal, final float x, final float y, final float z) {
        if (RenderSystem.getVertexSorting() == VertexSorting.ORTHOGRAPHIC_Z) {
            // In orthographic view the viewer looks along -Z, so a normal with positive Z faces
            // it.
            return normal.z() > 0;
        }
        // The camera sits at the origin, so a negative dot product means the normal points back
        // toward it. For example, the point (0, 0, -5) with normal (0, 0, 1) gives -5, which faces
        // the viewer.
        return normal.x() * x + normal.y() * y + normal.z() * z < 0;
    }

    private static long place(final float x, final float y, final float z) {
        // Rounds each coordinate to 1/1600 of a block (1/100 pixel) and keeps its low 21 bits,
        // packing X, Y and Z into one long. For example, x = 0.5 becomes 800, and -1 becomes
        // 0x1FFFFF.
        return (long) (Math.round(x * 1600) & 0x1FFFFF) << 42
                | (long) (Math.round(y * 1600) & 0x1FFFFF) << 21
                | (long) (Math.round(z * 1600) & 0x1FFFFF);
    }
}
