package org.cyrelin.pixie.blat;

import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.ProcessExecutor;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for searching a BLAT server for matches to one or more query sequences.
 *
 */
public class BlatClient
{
    private File clientPath = new File("./gfClient");
    public String serverHost = "localhost";
    public int serverPort = 9090;
    public File sequenceDirectory = new File(".");
    
    private File[] tempDirs = null;

    /**
     * Creates a new BLAT client.
     * @param clientPath Full path to the existing BLAT gfClient executable.
     * @param serverHost Hostname for the running BLAT server.
     * @param serverPort Port number for the running BLAT server.
     * @param sequenceDirectory Full path for the sequence data directory used by the running BLAT server.
     * @param tempDirs A list of temporary directories to use.
     */
    public BlatClient(File clientPath, String serverHost, int serverPort, File sequenceDirectory, File[] tempDirs)
    {
        this.clientPath = clientPath;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.sequenceDirectory = sequenceDirectory;
        this.tempDirs = tempDirs;
    }

    /**
     * Gets the full path to the BLAT gfClient executable.
     * @return The client executable.
     */
    public File getClientPath()
    {
        return clientPath;
    }

    /**
     * Gets the BLAT server hostname.
     * @return The server hostname.
     */
    public String getServerHost()
    {
        return serverHost;
    }

    /**
     * Gets the BLAT server port number.
     * @return The server port number.
     */
    public int getServerPort()
    {
        return serverPort;
    }

    /**
     * Gets the full path to the sequence data directory used by the BLAT server.
     * @return The BLAT server sequence data directory.
     */
    public File getSequenceDirectory()
    {
        return sequenceDirectory;
    }

    /**
     * Performs a BLAT search for the given sequence.
     * @param id A name for the query sequence for identification purposes in the BLAT result file.
     * @param sequence The query sequence.
     * @return A list of BlatResult objects containing the results of the BLAT search.
     */
    public List<BlatResult> search(String id, String sequence)
    {
        // The sequence is written to a temporary FASTA file because the search below runs gfClient
        // against a file path.
        File fastaFile = writeFastaFile(id, sequence);
        try {
            return search(fastaFile);
        } finally {
            fastaFile.delete();
        }
    }

    private File writeFastaFile(String id, String sequence)
    {
        try {
            // The temporary file is created in one of tempDirs with prefix "seq" and suffix "fa",
            // and the search that wrote it deletes it when done.
            File file = IOUtil.newTempFile("seq", "fa", tempDirs);
            PrintWriter writer = new PrintWriter(IOUtil.openFileForBufferedWriting(file));
            // The id becomes the query name in each result line, so separateResultsByQuerySequence
            // groups results by this value.
            writer.println( ">" + id );
            writer.println( sequence );
            writer.close();
            return file;
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Performs a BLAT search for the sequences in the given FASTA file.
     * @param fastaFile A FASTA file containing one or more query sequences.
     * @return A list of BlatResult objects containing the results of the BLAT search.
     */
    public List<BlatResult> search(File fastaFile)
    {
        // Checked before launching the process, so a missing or non-executable client fails with a
        // message naming the path.
        if (!clientPath.canExecute()) {
            throw new RuntimeException("Cannot find/execute BLAT gfClient executable at " + clientPath.getPath());
        }

        // The whole command is one space-joined string. "stdout" sends results to standard output
        // in blast8 format, one hit per line, and that output is parsed below.
        String output = ProcessExecutor.executeAndReturnResult(
            clientPath.getPath()
            + " " + serverHost
            + " " + serverPort
            + " " + sequenceDirectory
            + " " + fastaFile.getAbsolutePath()
            + " stdout -out=blast8"
        );

        // A connection failure is recognised only by this output prefix. Any other text is parsed
        // as results.
        if (output.startsWith("Error in TCP non-blocking connect")) {
            throw new RuntimeException("BLAT server not fonud: " + output);
        }

        List<BlatResult> results = new ArrayList<BlatResult>();

        // Each non-empty line becomes one result. Empty output gives an empty list.
        for (String line : output.split("\n")) {
            if (line.isEmpty()) continue;
            BlatResult result = new BlatResult(line);
            results.add(result);
        }

        return results;
    }

    /**
     * Groups BLAT results by query sequence.
     * @param results List of BlatResult objects containing all BLAT results.
     * @return A map with a list of BlatResult objects for each query sequence, keyed on the query sequence name.
     */
    public Map<String, List<BlatResult> > separateResultsByQuerySequence(List<BlatResult> results)
    {
        // Within each list, results keep their input order. The map itself has no defined key
        // order.
        Map<String, List<BlatResult> > queryResultsLookup = new HashMap<String, List<BlatResult> >();

        for (BlatResult result : results) {
            String queryId = result.getQueryId();
            List<BlatResult> queryResults = queryResultsLookup.get(queryId);
            if (queryResults == null) {
                queryResults = new ArrayList<BlatResult>();
                queryResultsLookup.put(queryId, queryResults);
            }
            queryResults.add(result);
        }

        return queryResultsLookup;
    }

}
