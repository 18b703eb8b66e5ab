package com.lanrivia.eclipse.analysis.utils;

import com.lanrivia.eclipse.analysis.utilities.StringUtilities;
import com.lanrivia.eclipse.debug.Logger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;

public class FileSearcher
{
	/**
	 * In single mode the list holds at most one file; once filled, every later resource returns
	 * false, including siblings that the traversal still offers.
	 */
	private static class ResourceVisitor implements IResourceVisitor
	{
		private List rtList = new ArrayList();
		private final String namePattern;
		private final boolean single;
		
		public ResourceVisitor(String namePattern, boolean single)
		{
			this.namePattern = namePattern;
			this.single = single;
		}

		/**
		 * (non-Javadoc)
		 * @see org.eclipse.core.resources.IResourceVisitor#visit(org.eclipse.core.resources.IResource)
		 */
		public boolean visit(IResource resource) throws CoreException
		{
			// only search first one, don't continue
			if (single && rtList.size() > 0) return false;
			
			if (resource.getType() == IResource.FILE)
			{
				IFile file = (IFile) resource;
				if (StringUtilities.matches(namePattern, file.getName()))
				{
					rtList.add(file);
					// Returning false on a match only matters in single mode; files have no
					// children to skip.
					return !single;
				}
			}
			return true;
		}
		
		public IFile[] getResult()
		{
			return (IFile[]) rtList.toArray(new IFile[rtList.size()]);
		}
	}
		
	private final IProject project;
	
	public FileSearcher(final IProject project)
	{
		this.project = project;
	}
	
	/**
	 * Search a file from this project
	 * 
	 * @param namePattern		Pattern for the name of the file
	 * @return					Found file or null
	 */
	public IFile searchFile(final String namePattern)
	{
		ResourceVisitor finder = new ResourceVisitor(namePattern, true);
		try
		{
			project.accept(finder);
			IFile[] rt = finder.getResult();
			// Null here cannot be told apart from the null returned on CoreException.
			if (rt.length == 0) return null;
			return rt[0];
		}
		catch (CoreException e)
		{
			Logger.log(e);
		}
		return null;
	}
	
	/**
	 * Search all files from this project
	 * 
	 * @param namePattern		Pattern for the name of the file
	 * @return					All found files, array with size 0 if none, null == error
	 */
	public IFile[] searchFiles(final String namePattern)
	{
		ResourceVisitor finder = new ResourceVisitor(namePattern, false);
		try
		{
			// An empty array means no match; null is kept for CoreException.
			project.accept(finder);
			return finder.getResult();
		}
		catch (CoreException e)
		{
			Logger.log(e);
		}
		return null;
	}
}
