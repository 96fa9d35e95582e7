// The scene from renderSampler, plus its bright parts blurred around them.
uniform sampler2D renderSampler;

void main() {
	vec2 uv = gl_TexCoord[0].st;
	vec4 glow = vec4(0.0);
	for (int i = -4; i <= 4; i++) {
		for (int j = -4; j <= 4; j++) {
			vec4 c = texture2D(renderSampler, uv + vec2(float(i), float(j)) * 0.004);
			glow += max(c - vec4(0.6), vec4(0.0));
		}
	}
	gl_FragColor = vec4((texture2D(renderSampler, uv) + glow / 20.0).rgb, 1.0);
}
