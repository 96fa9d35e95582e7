/*
 * Loads a Wavefront-style OBJ model with optional per-vertex group weights, turns it into indexed
 * triangle arrays for OpenGL, and then deforms and draws it. The constructor parses the file into
 * 1-based lists, splits quads into triangles, and fabricates normals that are missing. It then
 * gives each distinct vertex/normal/texcoord triple its own slot, so that one index array can
 * address every attribute. Loaded models are cached by file name, and softCopy makes instances
 * that share the bind-pose data but own their posed arrays and GL buffers. A frame calls
 * updateToArmature, optionally extendAlongNormals, then render, which re-sends the posed arrays
 * only when one of those marked them outdated.
 */
package graphics;

import calc.Calc;
import calc.FaceKey;
import calc.V3D;

import com.jogamp.common.nio.Buffers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import main.Main;

/**
 * After construction, slot k has its position at vertices[3k..3k+2], its normal at
 * normals[3k..3k+2], its texcoord at texCoords[2k..2k+1] and its weights in vertexGroups[k] and
 * vertexGroupInfluence[k]; slot 0 is a placeholder that faceTuples never references.
 */
public class Model {
    /**
     * Keyed by file name only, so a later get with the same name returns the first instance
     * together with the armature it was built with, and ignores the armature argument.
     */
    private static HashMap<String,Model> models = new HashMap<String,Model>();
    String objName;
    String mtllib;

    HashMap<String, Integer> groupMap;
    String[] groupNames;
    /**
     * For each group number, the index of the bone with that name in the load-time armature, or -1
     * when there was no armature or no such bone.
     */
    int[] groupIndices;
    
    float[] vertices;
    /**
     * Posed copies that updateToArmature and extendAlongNormals rewrite, while vertices and
     * normals stay in bind pose.
     */
    float[] transformedVertices;
    /**
     * Per slot, the group numbers that influence it and, in the next array, their matching
     * weights; unweighted slots hold empty arrays, not null.
     */
    int[][] vertexGroups;
    float[][] vertexGroupInfluence;
    float[] normals;
    float[] transformedNormals;
    float[] texCoords;
    /**
     * Slot numbers, three per triangle, in file order; the offsets in faceMaterialIndices index
     * into this array.
     */
    int[] faceTuples;

    Material[] faceMaterials;
    /**
     * Start offset in faceTuples of each material's range; a range ends where the next one begins,
     * and the last ends at faceTuples.length.
     */
    int[] faceMaterialIndices;
    
    Armature armature;

    /**
     * GL buffer names, assigned only when Main.useVBO was set at setup.
     */
    int vertexVbo;
    int normalVbo;
    int texCoordVbo;
    int indexVbo;
    FloatBuffer vertexData;
    FloatBuffer normalData;
    FloatBuffer texCoordData;
    IntBuffer indexData;
    
    int vertexStride;
    int colorPointer;
    int vertexPointer;
    int texCoordPointer;

    //True whenever transformedVertices has been updated, but the VBO hasn't been re-set
    private boolean vboOutdated;

    /**
     * When false, render draws every range without enabling any material.
     */
    public boolean useMaterials;
    public boolean isInUse;

    /**
     * Every caller of get with one name shares a single instance and its posed arrays, so a caller
     * that needs its own pose should softCopy the result.
     */
    public static Model get(String fileName, Armature armature) {
        if (models.containsKey(fileName)) return models.get(fileName);

        Model m = new Model(fileName, armature);
        models.put(fileName, m);
        return m;
        
    }
    
    /**
     * Parses res/models/fname in one pass into queues, then flattens them, normalizes bone weights
     * and merges attribute indices into per-slot arrays; a read or number error is printed, and
     * the model is built from whatever was read before it.
     */
    @SuppressWarnings("resource")
    private Model(String fname, Armature a) {
        isInUse = false;
        useMaterials = true;
        armature = a;
        groupMap = new HashMap<String, Integer>();
        Queue<String> groupNameQ = new LinkedList<String>();
        int groupIndex = 0;
        ArrayList<float[]> vertexQ = new ArrayList<float[]>();
        Queue<int[]> vertexGroupQ = new LinkedList<int[]>();
        Queue<float[]> vertexGroupInfluenceQ = new LinkedList<float[]>();
        // Slot 0 of each list is a placeholder, so the 1-based indices of face lines work directly
        // and an empty index, read as 0, lands on a defined entry; vertexQ is an ArrayList because
        // fabricated normals need random access to positions already read.
        vertexQ.add(new float[] {9999, 9999, 9999}); vertexGroupQ.add(null); vertexGroupInfluenceQ.add(null);
        int vertexIndex = 1;
        Queue<float[]> normalQ = new LinkedList<float[]>();
        normalQ.offer(new float[] {0.0f, 0.0f, 1.0f});
        int normalIndex = 1;
        Queue<float[]> texCoordQ = new LinkedList<float[]>();
        texCoordQ.offer(new float[] {0.0f, 0.0f, 0.0f});
        int texCoordIndex = 1;
        Queue<int[]> faceVertexQ = new LinkedList<int[]>();
        Queue<int[]> faceTexCoordQ = new LinkedList<int[]>();
        Queue<int[]> faceNormalQ = new LinkedList<int[]>();
        int faceIndex = 0;
        int numQuads = 0;
        Queue<Material> faceMaterialQ = new LinkedList<Material>();
        Queue<Integer> faceMaterialIndexQ = new LinkedList<Integer>();
        int faceMaterialIndex = 0;
        
        File file = new File("res/models/" + fname);
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String line;
            while ( (line = br.readLine()) != null ) {
                // Branch order matters: vt and vn are tested before the plain v test, which would
                // otherwise take them.
                if (line.startsWith("o")) {
                    line = MTL.strip(line, 1);
                    objName = line;
                }else if (line.startsWith("#@N")) {
                    line = MTL.strip(line, 3);
                    groupMap.put(line, groupIndex);
                    groupNameQ.offer(line);
                    groupIndex++;
                }else if (line.startsWith("vt")) {
                    line = MTL.strip(line, 2);
                    String[] split = line.split(" ");
                    float[] tc = new float[split.length];
                    for (int i=0; i<split.length; i++) {
                        tc[i] = Float.parseFloat(split[i]);
                    }
                    // V is flipped, e.g. 0.25 becomes 0.75.
                    tc[1] = 1.0f - tc[1];
                    texCoordQ.offer(tc);
                    
                    texCoordIndex++;
                }else if (line.startsWith("vn")) {
                    line = MTL.strip(line, 2);
                    String[] split = line.split(" ");
                    float[] n = new float[split.length];
                    for (int i=0; i<split.length; i++) {
                        n[i] = Float.parseFloat(split[i]);
                    }
                    normalQ.offer(n);

                    normalIndex++;
                }else if (line.startsWith("f")) {
                    line = MTL.strip(line, 1);
                    String[] split = line.split(" ");
                    // A quad a b c d becomes triangles a b c and c d a, in that order; numQuads
                    // counts the extra triangle, so (faceIndex+numQuads)*3 counts triangle
                    // corners.
                    if (split.length==4) {
                        split = new String[]{split[0],split[1],split[2],split[2],split[3],split[0]};
                        numQuads++;
                    }
                    int[] fv = new int[split.length];
                    int[] ftc = new int[split.length];
                    int[] fn = new int[split.length];

                    //-1 indicates no normal has been fabricated yet for the current triangle
                    int fabricatedNormalIndex = -1;
                    for (int i=0; i<split.length; i++) {
                        // Entries 0 and 3 start a triangle, so each triangle gets at most one
                        // fabricated normal, shared by every corner of it that lacks one.
                        if (i==0 || i==3) {
                            fabricatedNormalIndex = -1;
                        }
                        // The -1 limit keeps empty fields, so 5//2 splits into 5, an empty field
                        // and 2, and the empty texcoord becomes index 0.
                        String[] v = split[i].split("/", -1);
                        for (int j=0; j<3; j++) {
                            int index;
                            if ( j < v.length && !v[j].equals("") ) {
                                index = Integer.parseInt(v[j]);
                            }else {
                                index = 0;
                            }
                            if (j==0) {
                                fv[i] = index;
                            }
                            else if (j==1) {
                                ftc[i] = index;
                            }
                            else if (j==2) {
                                if (index==0) {
                                    if (fabricatedNormalIndex==-1) { //Check if already fabricated
                                        // The index is reserved here, but the normal itself is
                                        // queued at the triangle's last corner; nothing else
                                        // enters normalQ in between, so queue position and index
                                        // stay equal.
                                        fabricatedNormalIndex = normalIndex;
                                        normalIndex++;
                                    }
                                    index = fabricatedNormalIndex;
                                }
                                //Calculate fabricated normals at the last vertex of each triangle
                                if (fabricatedNormalIndex!=-1 && (i==2 || i==5)) {
                                    V3D normal = new V3D(vertexQ.get(fv[i]), 0).add(new V3D(vertexQ.get(fv[i-2]), 0), -1);
                                    normal.setCross(normal, new V3D(vertexQ.get(fv[i]), 0).add(new V3D(vertexQ.get(fv[i-1]), 0), -1));
                                    normalQ.offer(normal.toFloat());
                                }
                                fn[i] = index;
                            }
                        }
                        
                    }
                    faceVertexQ.offer(fv);
                    faceTexCoordQ.offer(ftc);
                    faceNormalQ.offer(fn);
                    
                    faceIndex++;
                }else if (line.startsWith("v")) {
                    // Any other line starting with v is a position; text after #@ is read as pairs
                    // of group number and weight, e.g. 0 0.7 2 0.3 gives groups {0,2} with weights
                    // {0.7,0.3}, and a null is queued otherwise so vertexGroupQ stays aligned with
                    // vertexQ.
                    boolean added = false;
                    int groupDefIndex = line.indexOf("#@");
                    if (groupDefIndex!=-1) {
                        String groupDef = MTL.strip(line, groupDefIndex+2);
                        if (!groupDef.equals("")) {
                            String[] split = groupDef.split(" ");
                            int[] vg = new int[split.length/2];
                            float[] vgi = new float[split.length/2];
                            for (int i=0; i<split.length; i+=2) {
                                vg[i/2] = Integer.parseInt(split[i]);
                                vgi[i/2] = Float.parseFloat(split[i+1]);
                            }
                            vertexGroupQ.offer(vg);
                            vertexGroupInfluenceQ.offer(vgi);
                            added = true;
                        }
                        
                    }
                    if (!added) {
                        vertexGroupQ.offer(null);
                        vertexGroupInfluenceQ.offer(null);
                    }
                    line = MTL.strip(line, 1);
                    String[] split = line.split(" ");
                    float[] v = new float[split.length];
                    for (int i=0; i<split.length; i++) {
                        v[i] = Float.parseFloat(split[i]);
                    }
                    vertexQ.add(v);

                    vertexIndex++;
                }else if (line.startsWith("mtllib")) {
                    mtllib = MTL.strip(line, 6);
                }else if (line.startsWith("usemtl")) {
                    Material mtl = MTL.getMaterial(mtllib, MTL.strip(line, 6));
                    if (mtl==null) {
                        System.err.println("WARNING: material " + mtllib + ", " + MTL.strip(line, 6) + " not found!");
                    }
                    faceMaterialQ.offer(mtl);
                    // Records where this material's triangles start in faceTuples, e.g. after 2
                    // triangles and 1 quad (faceIndex 3, numQuads 1) the range starts at 12; a
                    // null material is queued too, so both queues stay aligned.
                    faceMaterialIndexQ.offer((faceIndex+numQuads)*3);
                    
                    faceMaterialIndex++;
                }
            }
        }catch (IOException e) {
            System.err.println("Model loader fail: " + file);
            e.printStackTrace();
        }catch (NumberFormatException e) {
            System.err.println("Model loader fail: " + file);
            e.printStackTrace();
        }finally {
            // If opening the file failed, br is null and close throws; the catch swallows that, as
            // it does any failure to close.
            try {
                br.close();
                fr.close();
            }catch (Exception e) {}
        }
        // A file that names no material draws all its faces with a default one.
        if (faceMaterialIndex==0) {
            faceMaterialQ.offer(new Material());
            faceMaterialIndexQ.offer(0);
            faceMaterialIndex++;
        }

        // Resolves each group name to a bone index once, so updateToArmature can index
        // armature.bones directly.
        groupNames = new String[groupIndex];
        groupIndices = new int[groupIndex];
        for (int i=0; i<groupIndex; i++) {
            groupNames[i] = groupNameQ.poll();
            Bone b = null;
            if (armature!=null) b = armature.getBone(groupNames[i]);
            if (b==null) groupIndices[i] = -1;
            else groupIndices[i] = b.index;
        }
        
        // First flattening pass, still in file numbering: i is the file's vertex number, with 0
        // the placeholder.
        vertices = new float[vertexIndex*3];
        vertexGroups = new int[vertexIndex][];
        vertexGroupInfluence = new float[vertexIndex][];
        int c = 0;
        for (int i=0; i<vertexIndex; i++) {
            float[] v = vertexQ.get(i);
            for (int j=0; j<3; j++) {
                vertices[c] = v[j];
                c++;
            }
            int[] vg = vertexGroupQ.poll(); if (vg==null) vg = new int[0];
            vertexGroups[i] = vg;
            float[] vgi = vertexGroupInfluenceQ.poll(); if (vgi==null) vgi = new float[0];
            vertexGroupInfluence[i] = vgi;
            
            // Weights of groups without a matching bone are zeroed and the rest rescaled to sum to
            // 1, e.g. 0.3 (bone), 0.3 (bone), 0.4 (no bone) become 0.5, 0.5, 0.
            if (vertexGroups[i].length>0 && armature!=null) {
                float total = 0.0f;
                for (int j=0; j<vertexGroups[i].length; j++) {
                    if ( armature.getBone(groupNames[vertexGroups[i][j]])==null ) {
                        vertexGroupInfluence[i][j] = 0.0f;
                    }else {
                        total += vertexGroupInfluence[i][j];
                    }
                }
                for (int j=0; j<vertexGroups[i].length; j++) {
                    vertexGroupInfluence[i][j] /= total;
                }
            }
        }
        // The queues are refilled for the second pass, again starting with a placeholder so slot 0
        // stays reserved; the group queues were fully drained above, so their null lands at
        // position 0.
        vertexQ = new ArrayList<float[]>();
        vertexQ.add(new float[] {9999, 9999, 9999}); vertexGroupQ.add(null); vertexGroupInfluenceQ.add(null);
        normals = new float[normalIndex*3];
        c = 0;
        for (int i=0; i<normalIndex; i++) {
            // Fabricated normals pass through Calc.normalize as well, along with those read from
            // vn lines.
            float[] n = Calc.normalize(normalQ.poll());
            for (int j=0; j<3; j++) {
                normals[c] = n[j];
                c++;
            }
        }
        normalQ.offer(new float[] {0.0f, 0.0f, 1.0f});
        // Only U and V are kept, even when a vt line has a third value.
        texCoords = new float[texCoordIndex*2];
        c = 0;
        for (int i=0; i<texCoordIndex; i++) {
            float[] t = texCoordQ.poll();
            for (int j=0; j<2; j++) {
                texCoords[c] = t[j];
                c++;
            }
        }
        texCoordQ.offer(new float[] {0.0f, 0.0f, 0.0f});
        faceMaterials = new Material[faceMaterialIndex];
        faceMaterialIndices = new int[faceMaterialIndex];
        for (int i=0; i<faceMaterialIndex; i++) {
            faceMaterials[i] = faceMaterialQ.poll();
            if (faceMaterials[i]==null) System.err.println("Material error!");
            faceMaterialIndices[i] = faceMaterialIndexQ.poll();
        }
        // One index addresses every attribute, so each distinct vertex/normal/texcoord triple gets
        // its own slot numbered from 1; a cube corner used by three faces with different normals
        // becomes three slots, while a corner reused with the same triple stays one.
        int uniqueTuples = 1;
        c = 0;
        faceTuples = new int[(faceIndex+numQuads)*3];
        HashMap<FaceKey, Integer> faces = new HashMap<FaceKey, Integer>();
        // Faces are replayed in file order, so the offsets recorded at usemtl match positions in
        // faceTuples.
        for (int i=0; i<faceIndex; i++) {
            int[] fv = faceVertexQ.poll();
            int[] ft = faceTexCoordQ.poll();
            int[] fn = faceNormalQ.poll();
            for (int j=0; j<fv.length; j++) {
                final int v = fv[j];
                final int n = fn[j];
                final int t = ft[j];
                FaceKey key = new FaceKey(v,n,t);
                Integer position = faces.get(key);
                if (position==null) {
                    position = uniqueTuples;
                    faces.put(key, position);
                    vertexQ.add(new float[] {vertices[v*3], vertices[v*3+1], vertices[v*3+2]});
                    vertexGroupQ.add(vertexGroups[v]);
                    vertexGroupInfluenceQ.add(vertexGroupInfluence[v]);
                    normalQ.offer(new float[] {normals[n*3], normals[n*3+1], normals[n*3+2]});
                    texCoordQ.offer(new float[] {texCoords[t*2], texCoords[t*2+1]});
                    uniqueTuples++;
                }
                faceTuples[c] = position;
                c++;

                
            }
        }

        // Second flattening pass: i is now the slot number assigned above.
        int vertexCnt = vertexQ.size();
        vertices = new float[vertexCnt*3];
        normals = new float[vertexCnt*3];
        texCoords = new float[vertexCnt*2];
        
        vertexGroups = new int[vertexCnt][];
        vertexGroupInfluence = new float[vertexCnt][];
        
        int d = 0;
        c = 0;
        for (int i=0; i<vertexCnt; i++) {
            float[] v = vertexQ.get(i);
            float[] n = normalQ.poll();
            float[] t = texCoordQ.poll();
            for (int j=0; j<3; j++) {
                vertices[c] = v[j];
                normals[c] = n[j];
                if (j<2) {
                    texCoords[d] = t[j];
                    d++;
                }
                c++;
            }
            int[] vg = vertexGroupQ.poll(); if (vg==null) vg = new int[0];
            vertexGroups[i] = vg;
            float[] vgi = vertexGroupInfluenceQ.poll(); if (vgi==null) vgi = new float[0];
            vertexGroupInfluence[i] = vgi;
        }
        // The posed copies start equal to the bind pose, so a model with no armature draws as
        // loaded.
        transformedVertices = vertices.clone();
        transformedNormals = normals.clone();
        
        // Buffers are wrapped and uploaded last, once every array they read is final.
        setupBuffers();
        bindBuffers();
        vboOutdated = false;
    }

    //Instantiates most attributes as references to those of this model,
    //except arrays which manipulate spatial locations. No armature clone.
    public Model softCopy(Armature a) {
        // Only the posed arrays are cloned, so each copy can be deformed on its own, while bind
        // pose, weights, faces and materials are shared by both models; groupIndices was resolved
        // against the load-time armature, so a's bones are looked up by those indices.
        Model r = new Model();
        r.objName = objName;
        r.mtllib = mtllib;
        r.groupMap = groupMap;
        r.groupNames = groupNames;
        r.groupIndices = groupIndices;
        r.vertices = vertices;
        r.transformedVertices = transformedVertices.clone();
        r.vertexGroups = vertexGroups;
        r.vertexGroupInfluence = vertexGroupInfluence;
        r.normals = normals;
        r.transformedNormals = transformedNormals.clone();
        r.texCoords = texCoords;
        r.faceTuples = faceTuples;
        r.faceMaterials = faceMaterials;
        r.faceMaterialIndices = faceMaterialIndices;
        r.armature = a;
        r.vertexStride = vertexStride;
        r.colorPointer = colorPointer;
        r.vertexPointer = vertexPointer;
        r.texCoordPointer = texCoordPointer;
        r.useMaterials = useMaterials;
        
        r.setupBuffers();
        r.bindBuffers();
        r.vboOutdated = false;
        r.isInUse = false;
        
        return r;
    }

    private Model() { }

    /**
     * Must run before bindBuffers, which uploads the wrapped data to the names requested here.
     */
    private void setupBuffers() {
        GL2 gl = GFX.gl;

        if (Main.useVBO) {
            IntBuffer buf = Buffers.newDirectIntBuffer(4);
            gl.glGenBuffers(4, buf);
            vertexVbo = buf.get();
            normalVbo = buf.get();
            texCoordVbo = buf.get();
            indexVbo = buf.get();
        }
        
        // FloatBuffer.wrap shares the backing array, so later writes to transformedVertices and
        // transformedNormals show through vertexData and normalData without rewrapping.
        vertexData = FloatBuffer.wrap(this.transformedVertices);
        normalData = FloatBuffer.wrap(this.transformedNormals);
        texCoordData = FloatBuffer.wrap(this.texCoords);
        indexData = IntBuffer.wrap(this.faceTuples);
    }

    /**
     * Sizes are 4 bytes per float or int; only the vertex buffer is marked dynamic here, though
     * render re-uploads normals as dynamic as well.
     */
    private void bindBuffers() {
        if (!Main.useVBO) return;
        GL2 gl = GFX.gl;
        gl.glBindBuffer(gl.GL_ARRAY_BUFFER, vertexVbo);
        gl.glBufferData(gl.GL_ARRAY_BUFFER, vertexData.capacity()*4, vertexData, gl.GL_DYNAMIC_DRAW);
        gl.glBindBuffer(gl.GL_ARRAY_BUFFER, 0);
        
        gl.glBindBuffer(gl.GL_ARRAY_BUFFER, normalVbo);
        gl.glBufferData(gl.GL_ARRAY_BUFFER, normalData.capacity()*4, normalData, gl.GL_STATIC_DRAW);
        gl.glBindBuffer(gl.GL_ARRAY_BUFFER, 0);
        
        gl.glBindBuffer(gl.GL_ARRAY_BUFFER, texCoordVbo);
        gl.glBufferData(gl.GL_ARRAY_BUFFER, texCoordData.capacity()*4, texCoordData, gl.GL_STATIC_DRAW);
        gl.glBindBuffer(gl.GL_ARRAY_BUFFER, 0);
        
        gl.glBindBuffer(gl.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
        gl.glBufferData(gl.GL_ELEMENT_ARRAY_BUFFER, indexData.capacity()*4, indexData, gl.GL_STATIC_DRAW);
        gl.glBindBuffer(gl.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
    
    /**
     * Rebuilds the pose from bind pose on every call, discarding earlier poses and offsets: each
     * vertex becomes the weighted sum, over its groups, of the bone's currentPosition plus the
     * vertex's offset from undeformedPosition rotated by b.units, and each normal becomes the
     * weighted sum of its rotated normal.
     */
    public void updateToArmature() {
        if (armature==null) return;
        float[] n = new float[3];
        float[] v = new float[3];
        for (int i=0; i<transformedVertices.length; i+=3) {
            // A vertex with no positive weight ends at the origin with a zero normal, since
            // nothing is added after this reset.
            transformedVertices[i] = 0;
            transformedVertices[i+1] = 0;
            transformedVertices[i+2] = 0;
            transformedNormals[i] = 0;
            transformedNormals[i+1] = 0;
            transformedNormals[i+2] = 0;
            for (int j=0; j<vertexGroups[i/3].length; j++) {
                // Also skips groups zeroed at load for lacking a bone, whose groupIndices entry is
                // -1 and would not index bones.
                if (!(vertexGroupInfluence[i/3][j]>0.0f)) continue;
                Bone b = armature.bones[groupIndices[vertexGroups[i/3][j]]];
                if (b==null) continue;
                n[0] = normals[i];
                n[1] = normals[i+1];
                n[2] = normals[i+2];
                // The rotated result is read back from n, so the call writes into its argument; v
                // below is handled the same way.
                Calc.rotationMatrixPostMultiplyOpt(b.units, n);

                v[0] = vertices[i] - b.undeformedPosition[0];
                v[1] = vertices[i+1] - b.undeformedPosition[1];
                v[2] = vertices[i+2] - b.undeformedPosition[2];
                Calc.rotationMatrixPostMultiplyOpt(b.units, v);

                transformedVertices[i] += (b.currentPosition[0] + v[0])*vertexGroupInfluence[i/3][j];
                transformedVertices[i+1] += (b.currentPosition[1] + v[1])*vertexGroupInfluence[i/3][j];
                transformedVertices[i+2] += (b.currentPosition[2] + v[2])*vertexGroupInfluence[i/3][j];
                transformedNormals[i] += n[0]*vertexGroupInfluence[i/3][j];
                transformedNormals[i+1] += n[1]*vertexGroupInfluence[i/3][j];
                transformedNormals[i+2] += n[2]*vertexGroupInfluence[i/3][j];
            }
        }
        vboOutdated = true;
    }
    
    /**
     * Moves each posed vertex by amount times its posed normal, e.g. 0.1 with normal (0,1,0)
     * raises y by 0.1; it adds to the current pose, so it belongs after updateToArmature, and
     * calling it again moves the vertices again.
     */
    public void extendAlongNormals(float amount) {
        for (int i=0; i<transformedVertices.length; i+=3) {
            transformedVertices[i] += amount*transformedNormals[i];
            transformedVertices[i+1] += amount*transformedNormals[i+1];
            transformedVertices[i+2] += amount*transformedNormals[i+2];
        }
        vboOutdated = true;
    }

    /**
     * Draws the posed mesh with one glDrawElements per material range of faceTuples, enabling each
     * material before its range when useMaterials is set.
     */
    public void render() {
        GL2 gl = GFX.gl;
        if (Main.useVBO) {
            // The wrapped buffers reflect the latest pose, so re-sending them is enough; texcoords
            // and indices are not written after load and are not re-sent.
            if (vboOutdated) {
                gl.glBindBuffer(gl.GL_ARRAY_BUFFER, vertexVbo);
                gl.glBufferData(gl.GL_ARRAY_BUFFER, this.transformedVertices.length*4, vertexData, gl.GL_DYNAMIC_DRAW);
                gl.glBindBuffer(gl.GL_ARRAY_BUFFER, 0);
                gl.glBindBuffer(gl.GL_ARRAY_BUFFER, normalVbo);
                gl.glBufferData(gl.GL_ARRAY_BUFFER, this.transformedNormals.length*4, normalData, gl.GL_DYNAMIC_DRAW);
                gl.glBindBuffer(gl.GL_ARRAY_BUFFER, 0);
                vboOutdated = false;
            }

            gl.glBindBuffer(gl.GL_ARRAY_BUFFER, texCoordVbo);
            // Strides are in bytes, 8 for two floats and 12 for three, and the last argument is an
            // offset into the bound buffer.
            gl.glTexCoordPointer(2, gl.GL_FLOAT, 8, 0);
            
            gl.glBindBuffer(gl.GL_ARRAY_BUFFER, normalVbo);
            gl.glNormalPointer(gl.GL_FLOAT, 12, 0);

            gl.glBindBuffer(gl.GL_ARRAY_BUFFER, vertexVbo);
            gl.glVertexPointer(3, gl.GL_FLOAT, 12, 0);

            gl.glBindBuffer(gl.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
            gl.glEnableClientState(gl.GL_VERTEX_ARRAY);
            gl.glEnableClientState(gl.GL_NORMAL_ARRAY);
            gl.glEnableClientState(gl.GL_TEXTURE_COORD_ARRAY);
            for (int i=0; i<faceMaterials.length; i++) {
                // E.g. offsets {0, 12} with 30 indices draw 12 indices, then 18; start*4 turns the
                // index offset into a byte offset.
                int start = faceMaterialIndices[i];
                int end = ((i+1==faceMaterials.length) ? faceTuples.length : faceMaterialIndices[i+1]);
                if (useMaterials) faceMaterials[i].enable(0);
                gl.glDrawElements(gl.GL_TRIANGLES, end-start, gl.GL_UNSIGNED_INT, start*4);
                if (useMaterials) faceMaterials[i].disable();
            }
            if (useMaterials) faceMaterials[faceMaterials.length-1].disable();
            gl.glDisableClientState(gl.GL_VERTEX_ARRAY);
            gl.glDisableClientState(gl.GL_NORMAL_ARRAY);
            gl.glDisableClientState(gl.GL_TEXTURE_COORD_ARRAY);

            gl.glBindBuffer(gl.GL_ARRAY_BUFFER, 0);
            gl.glBindBuffer(gl.GL_ELEMENT_ARRAY_BUFFER, 0);
        } else {
            // Vertex arrays take direct buffers only: the posed data is copied into new ones when
            // it changed.
            if (vboOutdated || !vertexData.isDirect()) {
                vertexData = Buffers.newDirectFloatBuffer(transformedVertices);
                normalData = Buffers.newDirectFloatBuffer(transformedNormals);
                texCoordData = Buffers.newDirectFloatBuffer(texCoords);
            }
            vboOutdated = false;
            gl.glTexCoordPointer(2, gl.GL_FLOAT, 8, texCoordData);
            gl.glNormalPointer(gl.GL_FLOAT, 12, normalData);
            gl.glVertexPointer(3, gl.GL_FLOAT, 12, vertexData);
            gl.glEnableClientState(gl.GL_VERTEX_ARRAY);
            gl.glEnableClientState(gl.GL_NORMAL_ARRAY);
            gl.glEnableClientState(gl.GL_TEXTURE_COORD_ARRAY);
            for (int i=0; i<faceMaterials.length; i++) {
                int start = faceMaterialIndices[i];
                int end = ((i+1==faceMaterials.length) ? faceTuples.length : faceMaterialIndices[i+1]);
                int length = end - start;
                // Each range is copied into a new direct buffer, and rewind returns its position
                // to 0 after put so GL reads from the range's first index.
                IntBuffer currentBuffer = Buffers.newDirectIntBuffer(end-start);
                currentBuffer.put(faceTuples, start, length);
                currentBuffer.rewind();
                if (useMaterials) faceMaterials[i].enable(0);
                gl.glDrawElements(gl.GL_TRIANGLES, length, gl.GL_UNSIGNED_INT, currentBuffer);
                if (useMaterials) faceMaterials[i].disable();
            }
            indexData.rewind();
            if (useMaterials) faceMaterials[faceMaterials.length-1].disable();
            gl.glDisableClientState(gl.GL_VERTEX_ARRAY);
            gl.glDisableClientState(gl.GL_NORMAL_ARRAY);
            gl.glDisableClientState(gl.GL_TEXTURE_COORD_ARRAY);
        }
    }

    /**
     * Frees the four buffer names from setupBuffers; the arrays are untouched, and a model from
     * get stays in the cache afterwards.
     */
    public void dispose(GL gl) {
        if (Main.useVBO) {
            gl.glDeleteBuffers(1, new int[]{vertexVbo}, 0);
            gl.glDeleteBuffers(1, new int[]{normalVbo}, 0);
            gl.glDeleteBuffers(1, new int[]{texCoordVbo}, 0);
            gl.glDeleteBuffers(1, new int[]{indexVbo}, 0);
        }
    }

    /**
     * Only swaps the armature that updateToArmature reads; groupIndices and the load-time weight
     * normalization are not recomputed.
     */
    public void setArmature(Armature a) {
        this.armature = a;
    }

}
