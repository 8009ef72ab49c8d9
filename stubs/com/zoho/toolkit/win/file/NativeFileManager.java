// Stand-in for the Zoho native file manager: the processes that hold a file open, read from /proc/<pid>/fd.
package com.zoho.toolkit.win.file;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public class NativeFileManager
{
    public record Process(int pid, String name)
    {
    }

    public static Set<Process> getProcessesUsing(Path file)
    {
        Set<Process> holders = new HashSet<>();
        Path target = file.toAbsolutePath().normalize();
        File[] procs = new File("/proc").listFiles(f -> f.getName().matches("\\d+"));
        for (File proc : procs == null ? new File[0] : procs)
        {
            File[] fds = new File(proc, "fd").listFiles();
            for (File fd : fds == null ? new File[0] : fds)
            {
                try
                {
                    if (Files.readSymbolicLink(fd.toPath()).equals(target))
                    {
                        holders.add(new Process(Integer.parseInt(proc.getName()), Files.readString(new File(proc, "comm").toPath()).trim()));
                        break;
                    }
                }
                catch (Exception e)
                {
                    // the descriptor closed meanwhile, or belongs to another user
                }
            }
        }
        return holders;
    }
}
