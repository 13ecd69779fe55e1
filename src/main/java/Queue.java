// Plays a sequence of values, one step every few ticks: the player's animation frames
// and the blinking of the tooltip panel.
public final class Queue {
    public byte[] sequence;
    public int position;
    public int length;
    public int frame;
    // 0 loops the sequence, otherwise it stops on its last value (or before a -1)
    public int repeatMode;
    private int ticks;
    private int timer;

    public final void start(byte[] seq, int ticksPerStep, int mode) {
        this.sequence = seq;
        this.length = seq.length;
        this.position = 0;
        this.ticks = ticksPerStep;
        this.repeatMode = mode;
        this.timer = 0;
        this.frame = seq[0];
    }

    public final void update() {
        if (this.sequence == null || this.position >= this.length) {
            return;
        }
        if (++this.timer < this.ticks) {
            return;
        }
        this.timer = 0;
        int next = this.position + 1;
        if (next >= this.length || this.sequence[next] < 0) {
            if (this.repeatMode != 0) {
                this.position = this.length;
                return;
            }
            next = 0;
        }
        this.position = next;
        this.frame = this.sequence[next];
    }
}
