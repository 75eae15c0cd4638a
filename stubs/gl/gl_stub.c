/*
 * Stand-in for the GPU's GLES2 driver (a renderer, not rebuilt): only the gl* functions that
 * AlbeliaVideoPlayer.c calls. It hands out texture and framebuffer ids and otherwise does
 * nothing; attribute and uniform locations are all 0.
 */
#include <GLES2/gl2.h>

static GLuint nextTexture = 1;
static GLuint nextFramebuffer = 1;

void glGenTextures(GLsizei n, GLuint *textures) { for (GLsizei i = 0; i < n; i++) textures[i] = nextTexture++; }
void glDeleteTextures(GLsizei n, const GLuint *textures) {}
void glBindTexture(GLenum target, GLuint texture) {}
void glTexParameteri(GLenum target, GLenum pname, GLint param) {}
void glTexImage2D(GLenum target, GLint level, GLint internalformat, GLsizei width, GLsizei height,
                  GLint border, GLenum format, GLenum type, const void *pixels) {}
void glActiveTexture(GLenum texture) {}
void glGenFramebuffers(GLsizei n, GLuint *framebuffers) { for (GLsizei i = 0; i < n; i++) framebuffers[i] = nextFramebuffer++; }
void glDeleteFramebuffers(GLsizei n, const GLuint *framebuffers) {}
void glBindFramebuffer(GLenum target, GLuint framebuffer) {}
void glFramebufferTexture2D(GLenum target, GLenum attachment, GLenum textarget, GLuint texture, GLint level) {}
void glViewport(GLint x, GLint y, GLsizei width, GLsizei height) {}
void glUseProgram(GLuint program) {}
GLint glGetAttribLocation(GLuint program, const GLchar *name) { return 0; }
GLint glGetUniformLocation(GLuint program, const GLchar *name) { return 0; }
void glUniform1i(GLint location, GLint v0) {}
void glVertexAttribPointer(GLuint index, GLint size, GLenum type, GLboolean normalized, GLsizei stride, const void *pointer) {}
void glEnableVertexAttribArray(GLuint index) {}
void glDisableVertexAttribArray(GLuint index) {}
void glDrawArrays(GLenum mode, GLint first, GLsizei count) {}
