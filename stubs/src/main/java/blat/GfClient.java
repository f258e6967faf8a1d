/*
 * Stand-in for BLAT's gfClient, which no package registry here serves. It takes gfClient's command
 * line (host port seqDir in.fa out -out=blast8, "stdout" as out for standard output) but connects
 * to no server: host and port are ignored, and the .fa/.fasta files in seqDir are read directly.
 * Each query and its reverse complement are aligned to every sequence there by Smith-Waterman
 * (match +1, mismatch -1, gap -2 a base), hit after hit (each found hit is masked for the next),
 * and every hit scoring at least 30 with at least 90% identity becomes one blast8 line, best first
 * for each query. On a minus-strand hit the subject start is above the subject end and the query
 * range is on the query as given. The bit score is the alignment score. Only blast8 is written.
 */
package blat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GfClient
{
    private static final int MIN_SCORE = 30;
    private static final double MIN_IDENTITY = 90.0;

    public static void main(String[] args)
    {
        try {
            System.exit(run(args));
        } catch (Exception e) {
            System.err.println("gfClient: " + e.getMessage());
            System.exit(1);
        }
    }

    private static int run(String[] args) throws IOException
    {
        List<String> positional = new ArrayList<String>();
        String format = "psl";
        for (String arg : args) {
            if (arg.startsWith("-out=")) format = arg.substring(5);
            else if (!arg.startsWith("-")) positional.add(arg);
        }
        if (positional.size() != 5) {
            System.err.println("usage: gfClient host port seqDir in.fa out.psl -out=blast8");
            return 255;
        }
        if (!format.equals("blast8")) {
            throw new IllegalArgumentException("this stand-in writes only -out=blast8, not " + format);
        }
        File seqDir = new File(positional.get(2));
        File[] files = seqDir.listFiles();
        if (files == null) throw new IOException("sequence directory not found: " + seqDir);
        Arrays.sort(files);
        List<String[]> targets = new ArrayList<String[]>();
        for (File file : files) {
            if (file.getName().endsWith(".fa") || file.getName().endsWith(".fasta")) targets.addAll(readFasta(file));
        }
        List<String[]> queries = readFasta(new File(positional.get(3)));
        boolean toStdout = positional.get(4).equals("stdout");
        PrintStream out = toStdout ? System.out : new PrintStream(positional.get(4));
        for (String[] query : queries) {
            List<Hit> hits = new ArrayList<Hit>();
            for (String[] target : targets) {
                search(query, target, false, hits);
                search(query, target, true, hits);
            }
            Collections.sort(hits);
            for (Hit hit : hits) out.println(hit.line);
        }
        out.flush();
        if (!toStdout) out.close();
        return 0;
    }

    /** Reads name (up to the first whitespace) and upper-cased sequence of each record. */
    private static List<String[]> readFasta(File file) throws IOException
    {
        List<String[]> records = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String name = null;
        StringBuilder sequence = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(">")) {
                if (name != null) records.add(new String[] { name, sequence.toString().toUpperCase() });
                name = line.substring(1).trim().split("\\s+")[0];
                sequence.setLength(0);
            } else {
                sequence.append(line.trim());
            }
        }
        if (name != null) records.add(new String[] { name, sequence.toString().toUpperCase() });
        reader.close();
        return records;
    }

    private static String reverseComplement(String s)
    {
        StringBuilder rc = new StringBuilder(s.length());
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            rc.append(c == 'A' ? 'T' : c == 'T' ? 'A' : c == 'C' ? 'G' : c == 'G' ? 'C' : 'N');
        }
        return rc.toString();
    }

    private static int substitution(char a, char b)
    {
        return a == b && a != 'N' ? 1 : -1;
    }

    /** Adds every hit of the query (or its reverse complement) on the target to hits. */
    private static void search(String[] query, String[] target, boolean minus, List<Hit> hits)
    {
        String q = minus ? reverseComplement(query[1]) : query[1];
        char[] t = target[1].toCharArray();
        int n = q.length();
        while (true) {
            // Pass 1, in linear space: the best score and the target position where it ends.
            int[] prev = new int[n + 1];
            int[] cur = new int[n + 1];
            int best = 0;
            int bestEnd = 0;
            for (int j = 1; j <= t.length; j++) {
                for (int i = 1; i <= n; i++) {
                    int h = Math.max(0, prev[i - 1] + substitution(q.charAt(i - 1), t[j - 1]));
                    h = Math.max(h, Math.max(prev[i], cur[i - 1]) - 2);
                    cur[i] = h;
                    if (h > best) {
                        best = h;
                        bestEnd = j;
                    }
                }
                int[] swap = prev;
                prev = cur;
                cur = swap;
            }
            if (best < MIN_SCORE) return;

            // Pass 2: full matrix over a window that must hold the alignment (over 2n target bases
            // would need more than n gap bases, costing more than any score), then the traceback.
            int from = Math.max(0, bestEnd - 2 * n);
            int w = bestEnd - from;
            int[][] h = new int[n + 1][w + 1];
            int bestRow = 0;
            for (int i = 1; i <= n; i++) {
                for (int j = 1; j <= w; j++) {
                    int v = Math.max(0, h[i - 1][j - 1] + substitution(q.charAt(i - 1), t[from + j - 1]));
                    h[i][j] = Math.max(v, Math.max(h[i - 1][j], h[i][j - 1]) - 2);
                }
                if (h[i][w] == best && bestRow == 0) bestRow = i;
            }
            int i = bestRow;
            int j = w;
            int matches = 0, mismatches = 0, columns = 0, gapOpens = 0;
            char last = 'M';
            while (i > 0 && j > 0 && h[i][j] > 0) {
                int s = substitution(q.charAt(i - 1), t[from + j - 1]);
                columns++;
                if (h[i][j] == h[i - 1][j - 1] + s) {
                    if (s > 0) matches++; else mismatches++;
                    i--;
                    j--;
                    last = 'M';
                } else if (h[i][j] == h[i - 1][j] - 2) {
                    if (last != 'I') gapOpens++;
                    i--;
                    last = 'I';
                } else {
                    if (last != 'D') gapOpens++;
                    j--;
                    last = 'D';
                }
            }
            // 1-based inclusive ranges: query i+1..bestRow (on q), target from+j+1..bestEnd.
            int targetStart = from + j + 1;
            for (int k = targetStart - 1; k < bestEnd; k++) t[k] = 'N';
            double identity = 100.0 * matches / columns;
            if (identity < MIN_IDENTITY) continue;
            int qStart = minus ? n - bestRow + 1 : i + 1;
            int qEnd = minus ? n - i : bestRow;
            hits.add(new Hit(best, String.format(Locale.ROOT, "%s\t%s\t%.2f\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%.1e\t%.1f",
                query[0], target[0], identity, columns, mismatches, gapOpens, qStart, qEnd,
                minus ? bestEnd : targetStart, minus ? targetStart : bestEnd, (double) n * t.length * Math.pow(2, -best), (double) best)));
        }
    }

    private static class Hit implements Comparable<Hit>
    {
        final int score;
        final String line;

        Hit(int score, String line)
        {
            this.score = score;
            this.line = line;
        }

        /** Best score first; the sort is stable, so ties keep target order, plus strand first. */
        public int compareTo(Hit other)
        {
            return other.score - score;
        }
    }
}
