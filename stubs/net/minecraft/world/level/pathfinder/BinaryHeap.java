// Stand-in for net.minecraft.world.level.pathfinder.BinaryHeap: the A* open set, a min-heap on Node.f.
package net.minecraft.world.level.pathfinder;

import java.util.Arrays;

public class BinaryHeap {
    private Node[] heap = new Node[128];
    private int size;

    public Node insert(Node node) {
        if (node.heapIdx >= 0) throw new IllegalStateException("OW KNOWS!");
        if (size == heap.length) heap = Arrays.copyOf(heap, size << 1);
        heap[size] = node;
        node.heapIdx = size;
        upHeap(size++);
        return node;
    }

    public void clear() { for (int i = 0; i < size; i++) heap[i].heapIdx = -1; size = 0; }

    public Node peek() { return heap[0]; }

    public Node pop() {
        Node top = heap[0];
        heap[0] = heap[--size];
        heap[size] = null;
        if (size > 0) downHeap(0);
        top.heapIdx = -1;
        return top;
    }

    public void remove(Node node) {
        int i = node.heapIdx;
        if (i < 0) return;
        heap[i] = heap[--size];
        heap[size] = null;
        if (size > i) {
            if (heap[i].f < node.f) upHeap(i); else downHeap(i);
        }
        node.heapIdx = -1;
    }

    public void changeCost(Node node, float cost) {
        float old = node.f;
        node.f = cost;
        if (cost < old) upHeap(node.heapIdx); else downHeap(node.heapIdx);
    }

    public int size() { return size; }

    public boolean isEmpty() { return size == 0; }

    public Node[] getHeap() { return Arrays.copyOf(heap, size); }

    private void upHeap(int i) {
        Node node = heap[i];
        float f = node.f;
        while (i > 0) {
            int parent = i - 1 >> 1;
            Node p = heap[parent];
            if (f >= p.f) break;
            heap[i] = p; p.heapIdx = i; i = parent;
        }
        heap[i] = node; node.heapIdx = i;
    }

    private void downHeap(int i) {
        Node node = heap[i];
        float f = node.f;
        while (true) {
            int l = 1 + (i << 1), r = l + 1;
            if (l >= size) break;
            Node left = heap[l];
            Node right = r < size ? heap[r] : null;
            Node child; int ci;
            if (right == null || left.f < right.f) { child = left; ci = l; } else { child = right; ci = r; }
            if (child.f >= f) break;
            heap[i] = child; child.heapIdx = i; i = ci;
        }
        heap[i] = node; node.heapIdx = i;
    }
}
