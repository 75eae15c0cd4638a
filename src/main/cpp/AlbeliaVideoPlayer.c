#include <jni.h>
#include <GLES2/gl2.h>
#include <GLES2/gl2ext.h>

/* A full-screen quad as a triangle strip, with the texture coordinates of its corners. */
static const GLfloat quadPositions[] = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
static const GLfloat quadTexCoords[] = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };

static void setLinearClamp(GLenum target)
{
    glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
    glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    glTexParameteri(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glTexParameteri(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
}

JNIEXPORT jint JNICALL Java_fi_albelia_VideoPlayer_CreateSurfaceTexture(JNIEnv *env, jobject thiz)
{
    GLuint texture = 0;
    glGenTextures(1, &texture);
    glBindTexture(GL_TEXTURE_EXTERNAL_OES, texture);
    setLinearClamp(GL_TEXTURE_EXTERNAL_OES);
    glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
    return (jint) texture;
}

JNIEXPORT jint JNICALL Java_fi_albelia_VideoPlayer_UpdateUnityTexture(JNIEnv *env, jobject thiz,
        jint textureID, jint width, jint height)
{
    GLuint texture = (GLuint) textureID;
    if (texture == 0)
        glGenTextures(1, &texture);
    glBindTexture(GL_TEXTURE_2D, texture);
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, NULL);
    setLinearClamp(GL_TEXTURE_2D);
    glBindTexture(GL_TEXTURE_2D, 0);
    return (jint) texture;
}

JNIEXPORT void JNICALL Java_fi_albelia_VideoPlayer_RenderExternalToTexture2D(JNIEnv *env, jobject thiz,
        jint surfaceTextureID, jint unityTextureID, jint glProgramID, jint width, jint height)
{
    GLuint framebuffer = 0;
    glGenFramebuffers(1, &framebuffer);
    glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
    glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, (GLuint) unityTextureID, 0);
    glViewport(0, 0, width, height);

    glUseProgram((GLuint) glProgramID);
    GLint position = glGetAttribLocation((GLuint) glProgramID, "Position");
    GLint texCoord = glGetAttribLocation((GLuint) glProgramID, "TexCoord");
    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GL_TEXTURE_EXTERNAL_OES, (GLuint) surfaceTextureID);
    glUniform1i(glGetUniformLocation((GLuint) glProgramID, "Texture0"), 0);

    glVertexAttribPointer((GLuint) position, 2, GL_FLOAT, GL_FALSE, 0, quadPositions);
    glEnableVertexAttribArray((GLuint) position);
    glVertexAttribPointer((GLuint) texCoord, 2, GL_FLOAT, GL_FALSE, 0, quadTexCoords);
    glEnableVertexAttribArray((GLuint) texCoord);
    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    glDisableVertexAttribArray((GLuint) position);
    glDisableVertexAttribArray((GLuint) texCoord);

    glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
    glUseProgram(0);
    glBindFramebuffer(GL_FRAMEBUFFER, 0);
    glDeleteFramebuffers(1, &framebuffer);
}

JNIEXPORT void JNICALL Java_fi_albelia_VideoPlayer_DeleteUnityTexture(JNIEnv *env, jobject thiz, jint textureID)
{
    GLuint texture = (GLuint) textureID;
    if (texture != 0)
        glDeleteTextures(1, &texture);
}
