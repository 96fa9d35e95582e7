/*
 * Loads skeletal animation files in the BVH text layout from res/armature into a tree of Bone
 * objects with per-frame channel data, and caches one Armature per file name. The constructor
 * walks the hierarchy with a stack of open joints and queues bones in declaration order. On the
 * Frames line it fixes that order into bones, pairs mirror bones and sizes each bone's frame
 * storage; each later motion line is then sliced across the bones by their block sizes.
 * computeFrame poses every bone in that order, softCopy makes a separate pose holder over the same
 * frame data, and joinBVH concatenates several clips into one file.
 */
package graphics;

import calc.Calc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class Armature {

	public int frames;
	public float frameTime;

	public Bone[] bones;

	public boolean isInUse;

	HashMap<String, Bone> boneMap;

	/**
	 * Cache keyed by file name, so get returns the same instance on every later call; callers that
	 * need separate poses use softCopy.
	 */
	private static HashMap<String, Armature> armatures = new HashMap<String, Armature>();

	public static Armature get(String fileName) {
		if (armatures.containsKey(fileName)) {
			return armatures.get(fileName);
		}
		Armature armature = new Armature(fileName);
		armatures.put(fileName, armature);
		return armature;
	}

	private Armature(String filename) {
		isInUse = false;
		Stack<Bone> parents = new Stack<Bone>();
		Queue<Bone> boneQ = new LinkedList<Bone>();
		boneMap = new HashMap<String, Bone>();
		Bone bone = null;
		String line;
		int boneIndex = 0;
		int frameIndex = 0;
		float[] data;
		boolean endSite = false;
		boolean frameData = false;
		File file = new File("res/armature/" + filename);
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			while ((line = br.readLine()) != null) {
				line = MTL.strip(line, 0);

				if (line.startsWith("ROOT") || line.startsWith("JOINT")) {
					line = line.substring(line.indexOf(' ') + 1);
					// The current bone becomes the parent of the new one and is pushed so the
					// matching closing brace can restore it; for ROOT this pushes null.
					parents.push(bone);
					bone = new Bone(this, bone, line, boneIndex);
					boneMap.put(line, bone);
					boneQ.offer(bone);
					boneIndex++;
				} else if (line.startsWith("CHANNELS")) {
					line = line.substring(line.indexOf(' ') + 1);
					String numStr = line.substring(0, line.indexOf(' '));
					// The channel count picks the data kinds: 3 gives rotation only, 6 adds
					// position and 9 adds scale, each adding 3 floats to the bone's block.
					int channels = Integer.parseInt(numStr);
					if (channels > 0) {
						bone.enableRotData();
					}
					if (channels > 3) {
						bone.enablePosData();
					}
					if (channels > 6) {
						bone.enableScaData();
					}
				} else if (line.startsWith("}")) {
					// An End Site block has its own braces but creates no bone, so its closing
					// brace must not pop the stack.
					if (!endSite)
						bone = parents.pop();
					endSite = false;
				} else if (line.startsWith("End Site")) {
					endSite = true;
				} else if (line.startsWith("MOTION")) {
					frameData = true;
				}

				else if (line.startsWith("Frames: ")) {
					frames = Integer.parseInt(line.substring(8));
					// Every joint has been read by now, so the queue yields bones with each parent
					// ahead of its children, and findMirror can see the full boneMap.
					bones = new Bone[boneIndex];
					for (int i = 0; i < boneIndex; i++) {
						bones[i] = boneQ.poll();
						bones[i].findMirror();
						bones[i].setFrameNumber(frames);
					}
				} else if (line.startsWith("Frame Time: ")) {
					frameTime = Float.parseFloat(line.substring(12));
				} else if (line.startsWith("OFFSET") && (!endSite)) {
					line = line.substring(line.indexOf(' ') + 1);
					bone.setOffsetFromParent(Calc.getFloatArray(line));
				} else if (frameData) {
					// Each motion line is one frame: with blocks of 6 and 3 floats, bone 0 takes
					// values 0 to 5 and bone 1 takes values 6 to 8.
					data = Calc.getFloatArray(line);
					int position = 0;
					for (int i = 0; i < boneIndex; i++) {
						bones[i].addData(data, position);
						position += bones[i].getBlockSize();
					}
					frameIndex++;
				}
			}
		} catch (IOException e) {
			System.err.println("Armature loader fail: " + file);
			e.printStackTrace();
		} catch (NumberFormatException e) {
			System.err.println("Armature loader fail: " + file);
			e.printStackTrace();
		} finally {
			try {
				br.close();
				fr.close();
			} catch (Exception e) {

			}
		}
	}

	private Armature() {

	}

	/**
	 * Bones are posed in declaration order, so each parent's units and position are already
	 * updated when its children read them.
	 */
	public void computeFrame(int frame, float interpolate, boolean mirror) {
		for (int i = 0; i < bones.length; i++) {
			bones[i].compute(frame, interpolate, mirror);
		}
	}

	public String toString() {
		String text = "Armature: ";
		for (int i = 0; i < bones.length; i++) {
			text += bones[i].toString();
		}
		text += " End.";
		return text;
	}

	/**
	 * The copies get fresh matrices and positions but share each bone's frame data array. Parents
	 * are linked in a second pass by name because the copy constructor leaves parent unset, and
	 * mirrors are found only once every copy is in the new boneMap.
	 */
	public Armature softCopy() {
		Armature result = new Armature();

		result.frames = this.frames;
		result.frameTime = this.frameTime;
		result.boneMap = new HashMap<String, Bone>();
		result.bones = new Bone[bones.length];
		for (int i = 0; i < bones.length; i++) {
			Bone copy = new Bone(result, bones[i]);
			result.bones[i] = copy;
			result.boneMap.put(bones[i].name, copy);
		}
		for (int i = 0; i < bones.length; i++) {
			if (bones[i].parent != null) {
				result.bones[i].setParent(result.getBone(bones[i].parent.name));
			}
			result.bones[i].findMirror();
		}
		result.isInUse = false;

		return result;
	}

	public Bone getBone(String boneName) {
		return boneMap.get(boneName);
	}

	/**
	 * Writes the first source's header unchanged, sums the frame counts, keeps the first frame
	 * time and appends every source's motion lines in order. For sources of 40 and 60 frames the
	 * output says Frames: 100 and the method returns {40, 60}, usable as clip boundaries; it
	 * returns null on an I/O error.
	 */
	public static int[] joinBVH(String output, String... sources) {

		try {
			int[] lengths = new int[sources.length];
			File in;
			BufferedReader bi;
			File out = new File("res/armature/" + output);
			PrintWriter bo = new PrintWriter(out);
			String line;
			Queue<String> data = new LinkedList<String>();
			int frames = 0;
			float frameTime = 0;
			for (int i = 0; i < sources.length; i++) {
				in = new File("res/armature/" + sources[i]);
				bi = new BufferedReader(new FileReader(in));
				while (!(line = bi.readLine()).startsWith("Frames: ")) {
					if (i == 0)
						bo.println(line);
				}
				lengths[i] = Integer.parseInt(line.substring(8));
				frames += lengths[i];
				// The line after Frames is read as the Frame Time line, and later sources' headers
				// and frame times are dropped.
				line = bi.readLine();
				if (i == 0)
					frameTime = Float.parseFloat(line.substring(12));
				while ((line = bi.readLine()) != null)
					data.offer(line);
				bi.close();
			}

			bo.println("Frames: " + frames);
			bo.println("Frame Time: " + frameTime);
			while (!data.isEmpty()) {
				bo.println(data.poll());
			}
			bo.close();

			return lengths;
		} catch (IOException e) {
			System.err.println("BVH join fail: " + output);
			e.printStackTrace();
			return null;
		}
	}
}
