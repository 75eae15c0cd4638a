/*
 * Builds a GLES2 shader program for the video player from vertex and fragment source strings.
 * createProgram compiles each source through loadShader, then attaches both shaders and links
 * them. Any failing step logs under GlUtil and returns 0, a value GL never uses as an object name,
 * so callers test for 0.
 */
package fi.albelia.gles;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GLES2 helpers for the video player.
 */
public class GlUtil {
    private static final String TAG = "GlUtil";

    /**
     * Compiles both shaders and links them into a program; returns its id, or 0 after logging the
     * step that failed.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            return 0;
        }
        // glCreateProgram also returns 0 on failure, which keeps a single failure value for every
        // step.
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            Log.e(TAG, "glCreateProgram failed");
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        // The link status is written into a one-element array at offset 0, the form this Java
        // binding uses for output values.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            // The program is deleted before returning 0, so a failed link leaves no program object
            // behind.
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader == 0) {
            Log.e(TAG, "glCreateShader failed for type " + shaderType);
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // 0 is GL_FALSE. The info log carries the compiler's message, and the shader is deleted
        // before 0 is returned.
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
