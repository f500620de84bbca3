/*
 * Persists episodes as one JSON array in a private app file and reads them back. savePodcasts
 * turns each episode into JSON through its toJSON and writes the whole array at once. loadPodcasts
 * parses the file and rebuilds each episode from its JSON object, keeping file order.
 */
package com.elnerel.edl.controller;

import android.content.Context;

import com.elnerel.edl.models.Episode;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class EpisodeJSONSerializer
{
    private Context mContext;
    private String  mFileName;

    public EpisodeJSONSerializer(Context c, String f)
    {
        this.mContext = c;
        this.mFileName = f;
    }

    /**
     * The array is built in full before the file is opened, so a JSONException from any episode
     * leaves the existing file untouched. MODE_PRIVATE replaces the file's contents rather than
     * appending to them.
     */
    public void savePodcasts(ArrayList<Episode> episodes)throws JSONException, IOException
    {
        JSONArray jsonArray = new JSONArray();
        for(Episode ep: episodes)
        {
            jsonArray.put(ep.toJSON());
        }
        Writer writer = null;
        try{
            OutputStream out = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            writer.write(jsonArray.toString());
        }
        finally {
            // Closing the writer flushes its buffer and closes the file stream. If opening failed,
            // the writer is still null and there is nothing to close.
            if(writer!=null)
                writer.close();
        }
    }

    public ArrayList<Episode> loadPodcasts() throws IOException, JSONException
    {
        ArrayList<Episode> readEpisodes = new ArrayList<Episode>();
        BufferedReader bufferedReader = null;
        try{
            InputStream inputStream = mContext.openFileInput(mFileName);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder jsonStrings = new StringBuilder();
            String line;
            // Lines are joined without separators, which JSON tolerates because line breaks can
            // only appear as whitespace between tokens.
            while((line = bufferedReader.readLine())!=null)
            {
                jsonStrings.append(line);
            }
            // The file must hold a top-level array; any other value makes the cast throw.
            JSONArray jsonArray = (JSONArray)new JSONTokener(jsonStrings.toString()).nextValue();
            for(int i =0; i<jsonArray.length(); i++)
            {
                readEpisodes.add(new Episode(jsonArray.getJSONObject(i)));
            }
        }
        catch (FileNotFoundException e){
            //File not found, return an empty list.
        }finally {
            if(bufferedReader!=null)
                bufferedReader.close();
        }
        return readEpisodes;
    }

}
