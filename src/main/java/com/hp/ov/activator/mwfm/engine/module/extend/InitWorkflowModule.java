/*
 * Workflow-manager module that loads the MML command-mapping template during initialization.
 * setTemplate must run before init, otherwise reload receives null. Any failure in the reload is
 * printed and logged through the inherited context and then swallowed, so init still completes
 * after a successful super.init.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.module.WorkflowManagerModule;
import com.hp.ov.activator.mwfm.engine.module.extend.mmlmapping.MmlCommandMappingHandler;

import java.util.HashMap;

public class InitWorkflowModule extends WorkflowManagerModule
{

	private String commandTemplate;

	public void setTemplate(String template)
	{
		this.commandTemplate=template;
	}

	public void init(HashMap initConfigParam) throws WFConfigException, WFException
	{
		super.init(initConfigParam);

		System.out.println("########## InitWorkflowModule ######################### ");
		System.out.println("commandTemplate is " + commandTemplate);

		try {
			// Runs after super.init so that context is available for the error log in the catch
			// block.
			MmlCommandMappingHandler.reload(commandTemplate);
			System.out.println("Initialize command template completed");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("extract NSN commands failed:" + e.getMessage());
			context.logError("extract NSN commands failed:" + e.getMessage());
		}
	}

}
