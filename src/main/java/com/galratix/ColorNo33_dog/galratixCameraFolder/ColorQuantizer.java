package com.galratix.ColorNo33_dog.galratixCameraFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reduces a picture to at most maxColors colors. A median cut over the picture's colors gives the
 * first palette; each step() moves every palette color to the mean of the colors nearest to it.
 * The same pixels always give the same palette, because the edits of the picture are keyed by the
 * quantized colors. Transparent pixels are left as they are; the others come out opaque.
 */
class ColorQuantizer {
    private final int[] colors;   // distinct RGB values of the non-transparent pixels, ascending
    private final int[] counts;   // how many pixels have each of those values
    private int[] palette;
    private final Map<Integer, Integer> nearest = new HashMap<>();

    ColorQuantizer(int[] pixels, int maxColors) {
        // A TreeMap keeps the colours ascending, so the pixel order of the picture never changes
        // the palette.
        TreeMap<Integer, Integer> histogram = new TreeMap<>();
        for (int pixel : pixels) {
            // Only alpha 0 counts as transparent; any other alpha is counted by its RGB alone.
            if ((pixel >>> 24) != 0) {
                histogram.merge(pixel & 0xFFFFFF, 1, Integer::sum);
            }
        }
        colors = new int[histogram.size()];
        counts = new int[histogram.size()];
        int n = 0;
        for (Map.Entry<Integer, Integer> entry : histogram.entrySet()) {
            colors[n] = entry.getKey();
            counts[n++] = entry.getValue();
        }
        // At least one box is asked for. With no opaque pixels there are no boxes and the palette
        // is empty.
        palette = medianCut(Math.max(1, maxColors));
    }

    /** One refinement: each palette color becomes the mean of the colors nearest to it. */
    void step() {
        long[][] sums = new long[palette.length][4];
        for (int i = 0; i < colors.length; i++) {
            long[] sum = sums[nearestIndex(colors[i])];
            for (int c = 0; c < 3; c++) {
                // Long sums, since a count times 255 can pass the int range on a large picture.
                sum[c] += (long) channel(colors[i], c) * counts[i];
            }
            sum[3] += counts[i];
        }
        for (int p = 0; p < palette.length; p++) {
            // A palette colour that no colour is nearest to keeps its value, which also avoids a
            // division by zero in mean().
            if (sums[p][3] > 0) {
                palette[p] = mean(sums[p]);
            }
        }
        // The cached indexes belong to the old palette, so they must go once the palette has
        // moved.
        nearest.clear();
    }

    /** Replaces each non-transparent pixel with its palette color. */
    void writeColors(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) != 0) {
                // Alpha is forced to 0xFF, so half-transparent pixels come out opaque.
                pixels[i] = 0xFF000000 | palette[nearestIndex(pixels[i] & 0xFFFFFF)];
            }
        }
    }

    private int[] medianCut(int maxColors) {
        List<int[]> boxes = new ArrayList<>();   // each box: {from, to} over a stretch of colors
        if (colors.length > 0) {
            boxes.add(new int[]{0, colors.length});
        }
        while (boxes.size() < maxColors) {
            // widestRange starts at 0, so a box whose colours agree in every channel is never
            // split.
            int widest = -1, widestRange = 0, widestChannel = 0;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = boxes.get(b);
                for (int c = 0; c < 3; c++) {
                    int range = range(box, c);
                    if (range > widestRange) {
                        widest = b;
                        widestRange = range;
                        widestChannel = c;
                    }
                }
            }
            if (widest < 0) {
                break;  // every box holds a single color
            }
            int[] box = boxes.get(widest);
            sortByChannel(box, widestChannel);
            long total = 0, half = 0;
            for (int i = box[0]; i < box[1]; i++) {
                total += counts[i];
            }
            // The cut is the first index where the running count reaches half the box, and at most
            // box[1] - 1, so both halves keep at least one colour. Counts 1, 1, 5 (total 7) cut
            // after the second colour; counts 5, 1, 1 cut after the first.
            int cut = box[0] + 1;
            for (int i = box[0]; i < box[1] - 1; i++) {
                half += counts[i];
                cut = i + 1;
                if (half * 2 >= total) {
                    break;
                }
            }
            boxes.set(widest, new int[]{box[0], cut});
            // The new box goes right after the old one, so the order of boxes, and with it the
            // palette order, is the same on every run.
            boxes.add(widest + 1, new int[]{cut, box[1]});
        }
        int[] result = new int[boxes.size()];
        for (int b = 0; b < boxes.size(); b++) {
            long[] sum = new long[4];
            for (int i = boxes.get(b)[0]; i < boxes.get(b)[1]; i++) {
                for (int c = 0; c < 3; c++) {
                    sum[c] += (long) channel(colors[i], c) * counts[i];
                }
                sum[3] += counts[i];
            }
            result[b] = mean(sum);
        }
        return result;
    }

    private int range(int[] box, int c) {
        int min = 255, max = 0;
        for (int i = box[0]; i < box[1]; i++) {
            min = Math.min(min, channel(colors[i], c));
            max = Math.max(max, channel(colors[i], c));
        }
        return max - min;
    }

    /** Sorts a box's colors (with their counts) by one channel, then by the whole value. */
    private void sortByChannel(int[] box, final int c) {
        Integer[] order = new Integer[box[1] - box[0]];
        for (int i = 0; i < order.length; i++) {
            order[i] = box[0] + i;
        }
        // The tie-break on the whole value makes the order total, so the result does not depend on
        // the order before sorting.
        Arrays.sort(order, (a, b) -> channel(colors[a], c) != channel(colors[b], c)
                ? channel(colors[a], c) - channel(colors[b], c) : colors[a] - colors[b]);
        int[] sortedColors = new int[order.length], sortedCounts = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            sortedColors[i] = colors[order[i]];
            sortedCounts[i] = counts[order[i]];
        }
        System.arraycopy(sortedColors, 0, colors, box[0], order.length);
        System.arraycopy(sortedCounts, 0, counts, box[0], order.length);
    }

    /**
     * Squared RGB distance; a tie goes to the lowest palette index. The answer is cached per
     * colour until step() clears the cache.
     */
    private int nearestIndex(int rgb) {
        Integer cached = nearest.get(rgb);
        if (cached != null) {
            return cached;
        }
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int p = 0; p < palette.length; p++) {
            long distance = 0;
            for (int c = 0; c < 3; c++) {
                long d = channel(rgb, c) - channel(palette[p], c);
                distance += d * d;
            }
            if (distance < bestDistance) {
                best = p;
                bestDistance = distance;
            }
        }
        nearest.put(rgb, best);
        return best;
    }

    private static int channel(int rgb, int c) {
        // c = 0 is red (bits 16 to 23), 1 green, 2 blue.
        return (rgb >> (16 - 8 * c)) & 0xFF;
    }

    private static int mean(long[] sum) {
        int rgb = 0;
        for (int c = 0; c < 3; c++) {
            // Rounded mean: (sum + n / 2) / n, so a sum of 5 over 2 pixels gives 3. sum[3] must be
            // above 0.
            rgb |= (int) ((sum[c] + sum[3] / 2) / sum[3]) << (16 - 8 * c);
        }
        return rgb;
    }
}
