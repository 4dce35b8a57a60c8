/*
 * Runs a native executable with stderr merged into stdout, and reads that output itself, logging
 * it line by line at debug level when logOutput is set. Callers poll through isAlive, waitFor or
 * exitValue. Each poll first drains whatever output is available into a fixed buffer, and only
 * when nothing was read does it check whether the process has exited. On exit or destroy the
 * streams are closed and the process reference is cleared, after which the stored exit value is
 * returned.
 */
package nl.ixvodex.util.process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectArrayUtils;

import org.apache.log4j.Logger;

public class DefaultNativeProcess extends ExtendedProcess
{
	private static final Logger log = Logger.getLogger(DefaultNativeProcess.class);
	private Process process;
	private final InputStream inputStream;
	private final byte[] buffer=new byte[1000];
	private final boolean logOutput;
	/**
	 * pos is the start of bytes not yet logged, available is their count and readPos is the next
	 * write position; after each read step pos+available equals readPos.
	 */
	private int pos=0;
	private int readPos=0;
	private int available=0;

	private int exitValue=0;

	public DefaultNativeProcess(File exe,String[] args,String[] envp,File workDir,boolean logOutput) throws IOException
	{
		this.logOutput=logOutput;

		String[] cmdArray;
		if(args==null||args.length==0)
		{
			cmdArray=new String[]{exe.getPath()};
		}
		else
		{
			cmdArray=new String[1+args.length];
			cmdArray[0]=exe.getPath();
			ObjectArrayUtils.arraycopy(args,0,cmdArray,1,args.length);
		}

		ProcessBuilder processBuilder=new ProcessBuilder(cmdArray);
		processBuilder.directory(workDir);
		// With the streams merged, the single stream drained by readOutput carries both outputs.
		processBuilder.redirectErrorStream(true);
		if(envp!=null)
		{
			Map<String, String> env=processBuilder.environment();
			for(String s : envp)
			{
				int pos=s.indexOf('=');
				if(pos==-1||pos==s.length())
				{
					throw new IllegalArgumentException("Illegal envp "+s);
				}
				env.put(s.substring(0,pos),s.substring(pos+1));
			}
		}

		try
		{
			process=processBuilder.start();
		}
		catch(IOException e)
		{
			// A start failure is rechecked to give a clearer reason: missing file first, then
			// missing execute permission; otherwise the original exception propagates.
			if(!exe.exists())
			{
				throw new FileNotFoundException(exe+" does not exist");
			}
			if(!exe.canExecute())
			{
				throw new IOException("no execute rights or execute flag missing for "+exe);
			}
			throw e;
		}

		inputStream=process.getInputStream();
	}

	public OutputStream getOutputStream()
	{
		return null;
	}

	public InputStream getInputStream()
	{
		return null;
	}

	public InputStream getErrorStream()
	{
		return null;
	}

	public int waitFor() throws InterruptedException
	{
		// This limit is never reached, so the call returns only once the process has exited.
		waitFor(Long.MAX_VALUE);
		return exitValue;
	}

	public void waitFor(long millis) throws InterruptedException
	{
		final long time=System.currentTimeMillis();
		try
		{
			long sleepTime=10;
			// Each isAlive call also drains output. Polling starts at 10 ms and slows to 1000 ms
			// once 10 s have passed with nothing pending, returning to 10 ms as soon as output
			// appears.
			while(isAlive())
			{
				Thread.sleep(sleepTime); //throws InterruptedException
				final long duration=System.currentTimeMillis()-time;
				if(duration>=millis)
				{
					break;
				}
				if(inputStream.available()>0)
				{
					sleepTime=10;
				}
				else if(duration>10000)
				{
					sleepTime=1000;
				}
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public boolean isAlive()
	{
		final Process process=this.process;
		if(process==null)
		{
			return false;
		}

		// While output keeps arriving the process counts as alive, so exit is reported only after
		// the stream has been drained.
		final boolean outputFound=readOutput();
		if(outputFound)
		{
			return true;
		}

		try
		{
			exitValue=process.exitValue();
			// Logs any trailing partial line; clearing process makes later calls return false and
			// keep the stored exit value.
			flushAll();
			IOUtils.closeAll(process.getOutputStream(),process.getErrorStream(),process.getInputStream());
			this.process=null;
			return false;
		}
		catch(IllegalThreadStateException e)
		{
			return true;
		}
	}

	/**
	 * Reads the process output until its available() is zero and logs complete lines.
	 * Returns true when any output was read.
	 */
	private boolean readOutput()
	{
		final InputStream inputStream=this.inputStream;
		boolean res=false;
		try
		{
			int available;
			while((available=inputStream.available())!=0)
			{
				res=true;
				// Buffer full: if pos is 0, the whole buffer is one unfinished line and is logged
				// as is. Otherwise the unlogged tail moves to the front, e.g. pos 900, available
				// 100 becomes pos 0, readPos 100.
				if(readPos==buffer.length)
				{
					if(pos==0)
					{
						flushAll();
						readPos=0;
					}
					else
					{
						ByteArrayUtils.arraycopy(buffer,pos,buffer,0,this.available);
						readPos-=pos;
						pos=0;
					}
				}
				available=Math.min(available,buffer.length-readPos);
				int n=inputStream.read(buffer,readPos,available);
				assert(n<=available);
				available=n;
				this.available+=available;
				flushLines();
				readPos+=available;
				if(this.available>0)
				{
					continue;
				}
				//previous flushLines cleared the buffer.
				readPos=0;
				pos=0;
			}
		}
		catch(IOException e)
		{
			// A read failure counts as no output, so isAlive goes on to check the exit status.
			return false;
		}
		return res;
	}

	private void flushAll()
	{
		if(available>0&&logOutput&&log.isDebugEnabled())
		{
			log.debug(new String(buffer,pos,available));
		}
		readPos=0;
		available=0;
		pos=0;
	}

	private void flushLines()
	{
		if(logOutput&&log.isDebugEnabled())
		{
			int eol=ByteArrayUtils.indexOf(buffer,readPos,pos+available-readPos,(byte)'\n');
			if(eol==-1)
			{
				return;
			}
			// Example: pos 0, available 10, bytes "ab\ncdefg\nh" logs "ab" (pos 3, available 7),
			// then "cdefg" (pos 9, available 1), and "h" waits for more data.
			do
			{
				final int length=eol-pos;
				log.debug(new String(buffer,pos,length));
				available-=length;
				available-=1; //skip eoln
				pos=eol+1;
				eol=ByteArrayUtils.indexOf(buffer,pos,available,(byte)'\n');
			}
			while(eol!=-1);
			//continue with next read
		}
		else
		{
			// Without logging, the read bytes are simply discarded.
			pos+=available;
			available=0;
		}
	}

	public int exitValue()
	{
		// isAlive may find the process finished here and store its exit value.
		if(isAlive())
		{
			throw new IllegalThreadStateException("Process is still running");
		}
		return exitValue;
	}

	public void destroy()
	{
		final Process process=this.process;
		if(process==null)
		{
			return;
		}
		process.destroy();
		IOUtils.closeAll(process.getOutputStream(),process.getErrorStream(),process.getInputStream());
		this.process=null;
		exitValue=1; //unknown destroy result.
	}
}
