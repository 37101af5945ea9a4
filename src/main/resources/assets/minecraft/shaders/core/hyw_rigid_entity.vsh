#version 150

#moj_import <light.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in vec3 Normal;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 HywModelMat;
uniform mat3 HywNormalMat;
uniform ivec2 HywLight;
uniform ivec2 HywOverlay;
uniform vec4 HywTint;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;

out vec4 vertexColor;
out vec4 lightMapColor;
out vec4 overlayColor;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * HywModelMat * vec4(Position, 1.0);
    vertexColor = minecraft_mix_light(Light0_Direction, Light1_Direction, normalize(HywNormalMat * Normal), Color * HywTint);
    lightMapColor = texelFetch(Sampler2, HywLight / 16, 0);
    overlayColor = texelFetch(Sampler1, HywOverlay, 0);
    texCoord0 = UV0;
}
