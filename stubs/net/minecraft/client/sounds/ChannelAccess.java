// Stand-in for net.minecraft.client.sounds.ChannelAccess: owns the audio channels; commands run directly on the channel.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;

public class ChannelAccess {
    public ChannelHandle createHandle() {
        return new ChannelHandle(new Channel());
    }

    public class ChannelHandle {
        private final Channel channel;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return channel.stopped();
        }

        public void execute(Consumer<Channel> task) {
            task.accept(channel);
        }
    }
}
