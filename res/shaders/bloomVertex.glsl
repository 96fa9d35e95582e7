// Passes the texture coordinates of GFX.drawRectangle on to the fragment shader.
void main() {
	gl_TexCoord[0] = gl_MultiTexCoord0;
	gl_Position = ftransform();
}
