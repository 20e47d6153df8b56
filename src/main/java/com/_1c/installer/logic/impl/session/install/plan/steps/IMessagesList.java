/*
 * Declares the localized texts that the install, modify and uninstall plan steps and their checks
 * report, as one interface whose methods each return a finished message. Every method carries its
 * default English pattern in a @DefaultString annotation, and LocalizableFactory builds the one
 * shared Messages instance through which callers read all of them. Arguments fill the numbered
 * placeholders by position, {0} from the first parameter and {1} from the second, so a pattern may
 * show them in a different order than the signature lists them. Most step families repeat one
 * shape: a title, then started, interrupted, completed and failed texts, then rollback texts that
 * take no arguments. The last part holds short past-tense notices of what was registered,
 * installed, deleted or changed for users, followed by one signature failure text.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

/**
 * Resource messages for the plan package.
 */
@Localizable
public interface IMessagesList
{

	/**
	 * The shared instance, created once when the interface is first initialized; as an interface
	 * field it is implicitly public, static and final. Callers go through it, for example
	 * Messages.distroNotFound(), instead of implementing the interface. A new message needs only a
	 * new annotated method here; no other registration appears in this interface.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);


	/**
	 * Takes no arguments, so the text names neither the file nor the cause of the I/O problem; a
	 * caller that wants those details has to report them alongside this text.
	 */
	@DefaultString("IO error.")
	String ioException();


	/**
	 * Takes no arguments, so the inventory location or the failing write does not appear in the
	 * text.
	 */
	@DefaultString("Cannot write data to the central inventory.")
	String cannotWriteCentralInventory();

	/**
	 * Title of the prerequisites step. Like most step titles it is a short noun phrase without a
	 * closing period, while the progress and result texts below are full sentences.
	 */
	@DefaultString("Prerequisites check")
	String checkPrerequisitesStepDescription();

	/**
	 * Preconditions check family: this title, the success text, two distinct failure texts and an
	 * interrupted text. None of them takes arguments, and the family has no rollback text.
	 */
	@DefaultString("Preconditions check.")
	String preconditionsCheckApplyDescription();

	@DefaultString("Preconditions check completed.")
	String preconditionsCheckApplySuccess();

	/**
	 * Reports that the environment was examined and found lacking. preconditionsCheckApplyFailure
	 * below instead reports that the check itself failed, so the two must not be swapped.
	 */
	@DefaultString("Environment does not meet requirements.")
	String preconditionsCheckFailed();

	@DefaultString("Preconditions check failure.")
	String preconditionsCheckApplyFailure();

	/**
	 * Used when the check stops before it finishes. Its wording is separate from both failure
	 * texts, so an interruption is not reported as a failed environment.
	 */
	@DefaultString("Preconditions check has been interrupted.")
	String preconditionsCheckInterrupted();

	/**
	 * {0} is a single String, so when several files or directories are found the caller has to
	 * join their names into one value first. The wording is future tense ("will be removed"), so
	 * the text belongs before removal happens, not after it.
	 */
	@DefaultString("These files or directories exist and will be removed during installation: {0}")
	String productsHomeContainsFiles(String fileNames);

	/**
	 * Takes no arguments, so neither the required nor the free space appears; those numbers have
	 * to be reported elsewhere if the user should see them.
	 */
	@DefaultString("Not enough disk space for installation.")
	String notEnoughDiskSpace();

	/**
	 * The product is passed as a display String, not as a ProductKey, so the caller decides which
	 * name the user sees.
	 */
	@DefaultString("Cannot install product \"{0}\" for x86_64 architecture on x86 OS.")
	String cannotInstall64ProductOn32Host(String productName);

	/**
	 * Takes no arguments, so the text does not say which distro was looked for.
	 */
	@DefaultString("Distro not found.")
	String distroNotFound();

	/**
	 * Takes the ProductKey object itself rather than a preformatted String, unlike most step texts
	 * below, which take the key already as a String.
	 */
	@DefaultString("Cannot find product \"{0}\" in distro.")
	String cannotFindProduct(ProductKey productKey);

	/**
	 * The order is component first, then product: {0} is the ComponentKey and {1} the ProductKey.
	 * Passing them the other way round swaps the names in the sentence and does not compile, since
	 * the parameter types differ.
	 */
	@DefaultString("Cannot find component \"{0}\" for product \"{1}\".")
	String cannotFindComponent(ComponentKey componentKey, ProductKey productKey);


	/**
	 * All three values are Strings, so the caller formats the sizes and picks their units; {1} is
	 * the required size and {2} the size found.
	 */
	@DefaultString("Product \"{0}\" requires {1} memory size to function properly. There is {2} available.")
	String memoryRequirementFail(String productName, String memoryRequirement, String availableMemory);

	/**
	 * Counterpart of memoryRequirementFail for when the available memory is not known. It takes
	 * only the requirement, so no measured value can be shown.
	 */
	@DefaultString("Product \"{0}\" requires {1} memory size to function properly. But 1C:Enterprise Installer cannot check hardware requirement.")
	String memoryRequirementCannotBeChecked(String productName, String memoryRequirement);

	/**
	 * Clock speeds are passed as formatted Strings: {1} is the required frequency and {2} the
	 * frequency found.
	 */
	@DefaultString("Product \"{0}\" requires a processor with frequency at least {1} to function properly. There is a processor with {2} frequency.")
	String frequencyRequirementFail(String productName, String cpuClockRequirement, String cpuClock);

	/**
	 * Used when the processor frequency is not known; only the required frequency is shown, with
	 * no measured value.
	 */
	@DefaultString("Product \"{0}\" requires a processor with frequency at least {1} to function properly. But 1C:Enterprise Installer cannot check hardware requirement.")
	String frequencyRequirementCannotBeChecked(String productName, String cpuClockRequirement);

	/**
	 * The core counts are ints, unlike the String sizes and frequencies above. For example,
	 * processorsRequirementFail("P", 4, 2) fills in 4 as the required count and 2 as the available
	 * count, in that order.
	 */
	@DefaultString("Product \"{0}\" requires {1} processor cores to function properly. There is {2} available.")
	String processorsRequirementFail(String productName, int coresRequirement, int availableCores);

	/**
	 * The single int is the required core count; there is no available count to show, because this
	 * text covers the case where it could not be checked.
	 */
	@DefaultString("Product \"{0}\" requires {1} processor cores to function properly. But 1C:Enterprise Installer cannot check hardware requirement.")
	String processorsRequirementCannotBeChecked(String productName, int cores);


	/**
	 * Both names are display Strings: {0} is the component and {1} the product. The text says the
	 * component is required, so it does not list any dependants.
	 */
	@DefaultString("Cannot uninstall component \"{0}\" from product \"{1}\" because it is required component.")
	String cannotUninstallRequiredComponent(String componentName, String productName);

	/**
	 * The pattern ends with a colon and names no dependants itself, so the caller has to put the
	 * list of depending components after this text.
	 */
	@DefaultString("Cannot uninstall component \"{0}\" from product \"{1}\" because there are other components in this product that depends on it:")
	String cannotUninstallDependantComponent(String componentName, String productName);

	/**
	 * Installer files copying family: a title, started, interrupted, completed and failed texts,
	 * then four rollback texts for removing the copied files. None of them takes arguments.
	 */
	@DefaultString("1C:Enterprise Installer files copying")
	String copyInstallerFilesStepDescription();

	@DefaultString("Starting to copy 1C:Enterprise Installer files.")
	String copyInstallerFilesStepStarted();

	@DefaultString("1C:Enterprise Installer files copying has been cancelled.")
	String copyInstallerFilesStepInterrupted();

	@DefaultString("1C:Enterprise Installer files copying completed.")
	String copyInstallerFilesStepCompleted();

	@DefaultString("1C:Enterprise Installer files copying has failed.")
	String copyInstallerFilesStepFailed();

	/**
	 * The rollback texts announce, then report the interruption, completion or failure of removing
	 * what this step copied. These texts refer to copied files in general, not to named paths.
	 */
	@DefaultString("Copied files will be removed.")
	String copyInstallerFilesStepRollback();

	@DefaultString("Failed to remove copied files due to interruption.")
	String copyInstallerFilesStepRollbackInterrupted();

	@DefaultString("Copied files were removed.")
	String copyInstallerFilesStepRollbackCompleted();

	@DefaultString("Failed to remove copied files.")
	String copyInstallerFilesStepRollbackFailed();

	/**
	 * Inventory version step for installing the installer. This family has no Started suffix: the
	 * plain ...Step method is its in-progress text.
	 */
	@DefaultString("Inventory version for new 1C:Enterprise Installer creation.")
	String createInstallReinstallInstallerInventoryVersionStepDescription();

	@DefaultString("Inventory version for new 1C:Enterprise Installer creation.")
	String createInstallReinstallInstallerInventoryVersionStep();

	@DefaultString("Inventory version for new 1C:Enterprise Installer creation.")
	String createInstallReinstallInstallerInventoryVersionStepInterrupted();

	@DefaultString("Inventory version prepared for 1C:Enterprise Installer installation.")
	String createInstallReinstallInstallerInventoryVersionStepCompleted();

	@DefaultString("Inventory preparation for 1C:Enterprise Installer installation has failed.")
	String createInstallReinstallInstallerInventoryVersionStepFailed();

	/**
	 * The rollback texts of this family are the Rollback, Rolledback and RollbackFailed variants;
	 * there is no text for an interrupted rollback here.
	 */
	@DefaultString("Inventory state will be rolled back.")
	String createInstallReinstallInstallerInventoryVersionRollback();

	@DefaultString("Inventory state was rolled back.")
	String createInstallReinstallInstallerInventoryVersionRolledback();

	@DefaultString("Inventory state rollback failure.")
	String createInstallReinstallInstallerInventoryVersionRollbackFailed();


	/**
	 * Installer registration family. Its only rollback text is the Rolledback variant below, which
	 * says the inventory was left unchanged rather than that changes were undone.
	 */
	@DefaultString("Inventory update")
	String registerInstallerStepDescription();

	@DefaultString("1C:Enterprise Installer is being registered in the inventory.")
	String registerInstallerStep();

	@DefaultString("1C:Enterprise Installer registration process interrupted.")
	String registerInstallerStepInterrupted();

	@DefaultString("1C:Enterprise Installer registration process completed.")
	String registerInstallerStepCompleted();

	@DefaultString("1C:Enterprise Installer registration process failed.")
	String registerInstallerStepFailed();

	@DefaultString("Inventory has not been changed.")
	String registerInstallerStepRolledback();

	/**
	 * Export of the installer executables into system variables: a title, progress, interrupted,
	 * completed and failed texts, then three rollback texts without an interrupted-rollback
	 * variant.
	 */
	@DefaultString("System variables update")
	String exportInstallerPathStepDescription();

	@DefaultString("1C:Enterprise Installer executables are being registered in the system variables.")
	String exportInstallerPathStep();

	@DefaultString("1C:Enterprise Installer executables registration in the system variables has been interrupted.")
	String exportInstallerPathStepInterrupted();

	@DefaultString("1C:Enterprise Installer executables registration in the system variables completed.")
	String exportInstallerPathStepCompleted();

	@DefaultString("Cannot register 1C:Enterprise Installer executables in the system variables.")
	String exportInstallerPathStepFailed();

	/**
	 * The rollback texts speak of reverting every committed change to the system variables, not
	 * only the last one.
	 */
	@DefaultString("All committed system variables modifications will be reverted.")
	String exportInstallerPathStepRollback();

	@DefaultString("All committed system variables modifications have been reverted.")
	String exportInstallerPathStepRolledback();

	@DefaultString("Failed to revert modified system variables.")
	String exportInstallerPathStepRollbackFailed();

	/**
	 * Commit of the installer information into the inventory. This family has only title,
	 * progress, completed and failed texts, with neither an interrupted nor a rollback variant.
	 */
	@DefaultString("Information about installed 1C:Enterprise Installer commit.")
	String installReinstallInstallerCommitInventoryStepDescription();

	@DefaultString("Information about installed 1C:Enterprise Installer is being committing into the inventory.")
	String installReinstallInstallerCommitInventoryStep();

	@DefaultString("Information about installed 1C:Enterprise Installer has been committed into the inventory.")
	String installReinstallInstallerCommitInventoryStepCompleted();

	@DefaultString("Failed to commit information about installed 1C:Enterprise Installer into the inventory.")
	String installReinstallInstallerCommitInventoryStepFailed();

	/**
	 * Installer unregistration family. Here the progress text is declared before the title;
	 * declaration order has no effect on how the methods are found, which goes by name.
	 */
	@DefaultString("1C:Enterprise Installer is being unregistered from the inventory.")
	String unregisterInstallerStep();

	@DefaultString("1C:Enterprise Installer unregistration")
	String unregisterInstallerStepDescription();

	@DefaultString("1C:Enterprise Installer unregistration process interrupted.")
	String unregisterInstallerStepInterrupted();

	@DefaultString("1C:Enterprise Installer unregistration process completed.")
	String unregisterInstallerStepCompleted();

	@DefaultString("1C:Enterprise Installer unregistration process failed.")
	String unregisterInstallerStepFailed();

	/**
	 * Like registerInstallerStepRolledback, this rollback text states that the inventory stayed as
	 * it was.
	 */
	@DefaultString("Inventory has not been changed.")
	String unregisterInstallerStepRolledback();

	/**
	 * Removal of the installer files. Together with the shortcut, URI scheme, macOS bundle and
	 * path families that follow, it offers only title, progress, completed and failed texts, with
	 * no interrupted or rollback text.
	 */
	@DefaultString("1C:Enterprise Installer files removal")
	String deleteInstallerFilesStepDescription();

	@DefaultString("1C:Enterprise Installer files are being removed.")
	String deleteInstallerFilesStep();

	@DefaultString("1C:Enterprise Installer files have been removed.")
	String deleteInstallerFilesStepCompleted();

	@DefaultString("Failed to remove 1C:Enterprise Installer files.")
	String deleteInstallerFilesStepFailed();

	/**
	 * Shortcut removal for an older installer version, as the title states; takes no arguments, so
	 * the version is not named.
	 */
	@DefaultString("Old 1C:Enterprise Installer version shortcuts deletion")
	String deleteInstallerShortcutsStepDescription();

	@DefaultString("1C:Enterprise Installer shortcuts are being removed.")
	String deleteInstallerShortcutsStep();

	@DefaultString("1C:Enterprise Installer shortcuts have been removed.")
	String deleteInstallerShortcutsStepCompleted();

	@DefaultString("Failed to remove 1C:Enterprise Installer shortcuts.")
	String deleteInstallerShortcutsStepFailed();


	/**
	 * URI scheme removal for an older installer version; none of these four texts takes arguments.
	 */
	@DefaultString("Old 1C:Enterprise Installer version URI schemes deletion")
	String unregisterInstallerUriSchemesStepDescription();

	@DefaultString("1C:Enterprise Installer URI schemes are being removed.")
	String unregisterInstallerUriSchemesStep();

	@DefaultString("1C:Enterprise Installer URI schemes have been removed.")
	String unregisterInstallerUriSchemesStepCompleted();

	@DefaultString("Failed to remove 1C:Enterprise Installer URI schemes.")
	String unregisterInstallerUriSchemesStepFailed();


	/**
	 * Removal of the macOS application bundle registrations of an older installer version; none of
	 * these four texts takes arguments.
	 */
	@DefaultString("Old 1C:Enterprise Installer version macOS application bundle registrations deletion")
	String unregisterInstallerMacosApplicationsStepDescription();

	@DefaultString("1C:Enterprise Installer macOS application bundle registrations are being removed.")
	String unregisterInstallerMacosApplicationsStep();

	@DefaultString("1C:Enterprise Installer macOS application bundle registrations have been removed.")
	String unregisterInstallerMacosApplicationsStepCompleted();

	@DefaultString("Failed to unregister 1C:Enterprise Installer macOS application bundles.")
	String unregisterInstallerMacosApplicationsStepFailed();


	/**
	 * Removal of the old installer executable paths from system variables; the title speaks of a
	 * path update, the other three texts of clearing the variables.
	 */
	@DefaultString("1C:Enterprise Installer path update")
	String deleteInstallerPathsStepDescription();

	@DefaultString("System variable are being cleared of old 1C:Enterprise Installer executables paths.")
	String deleteInstallerPathsStep();

	@DefaultString("System variable have been cleared of old 1C:Enterprise Installer executables paths.")
	String deleteInstallerPathsStepCompleted();

	@DefaultString("Failed to remove old 1C:Enterprise Installer executables paths from system variables.")
	String deleteInstallerPathsStepFailed();


	/**
	 * Product-level step texts take the product as a String named productKey, not as a ProductKey
	 * object; the caller converts it before the call.
	 */
	@DefaultString("Inventory version creation for product \"{0}\" installation.")
	String createInstallProductInventoryVersionStepDescription(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" installation is being created.")
	String createInstallProductInventoryVersionStep(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" installation has been cancelled.")
	String createInstallProductInventoryVersionStepInterrupted(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" installation completed.")
	String createInstallProductInventoryVersionStepCompleted(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" installation failed.")
	String createInstallProductInventoryVersionStepFailed(String productKey);

	/**
	 * The rollback texts of this family take no arguments, so a rollback message does not name the
	 * product that started it.
	 */
	@DefaultString("Inventory will be rolled back.")
	String createInstallProductInventoryVersionRollback();

	@DefaultString("Inventory has been rolled back.")
	String createInstallProductInventoryVersionRolledback();

	@DefaultString("Inventory rollback has failed.")
	String createInstallProductInventoryVersionRollbackFailed();

	/**
	 * Same shape as the install inventory version family above, for changing the component set of
	 * an already installed product; the started, interrupted, completed and failed texts all take
	 * the product as {0}.
	 */
	@DefaultString("Inventory version creation for product \"{0}\" components modification.")
	String createModifyProductInventoryVersionStepDescription(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" components modification is being created.")
	String createModifyProductInventoryVersionStep(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" components modification has been interrupted.")
	String createModifyProductInventoryVersionStepInterrupted(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" components modification completed.")
	String createModifyProductInventoryVersionStepCompleted(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" components modification failed.")
	String createModifyProductInventoryVersionStepFailed(String productKey);

	/**
	 * Rollback texts for the modify inventory version step; like the install variant, they do not
	 * name the product.
	 */
	@DefaultString("Inventory will be rolled back.")
	String createModifyProductInventoryVersionStepRollback();

	@DefaultString("Inventory has been rolled back.")
	String createModifyProductInventoryVersionStepRolledback();

	@DefaultString("Inventory rollback has failed.")
	String createModifyProductInventoryVersionStepRollbackFailed();


	/**
	 * Product registration family: title, progress, interrupted, completed and failed texts take
	 * the product, while its single rollback text takes none.
	 */
	@DefaultString("Inventory update for product \"{0}\" installation")
	String registerProductStepDescription(String productKey);

	@DefaultString("Product \"{0}\" is being registered in the 1C:Enterprise Installer inventory.")
	String registerProductStep(String productKey);

	@DefaultString("Product \"{0}\" registration in the 1C:Enterprise Installer inventory has been interrupted.")
	String registerProductStepInterrupted(String productKey);

	@DefaultString("Product \"{0}\" registration in the 1C:Enterprise Installer inventory has completed.")
	String registerProductStepCompleted(String productKey);

	@DefaultString("Product \"{0}\" registration in the 1C:Enterprise Installer inventory has failed.")
	String registerProductStepFailed(String productKey);

	@DefaultString("Inventory has been rolled back.")
	String registerProductStepRolledback();

	/**
	 * Takes no arguments, so unlike registerProductStepInterrupted it names neither the product
	 * nor any component.
	 */
	@DefaultString("Product components registration has been interrupted.")
	String productComponentsRegistrationInterrupted();

	/**
	 * Product files copying family. The five step texts take the product as {0}, and the four
	 * rollback texts for removing the copied files take nothing.
	 */
	@DefaultString("Product \"{0}\" files copying")
	String copyProductFilesStepDescription(String productKey);

	@DefaultString("Product \"{0}\" files are being copied.")
	String copyProductFilesStepStarted(String productKey);

	@DefaultString("Product \"{0}\" files copying has been interrupted.")
	String copyProductFilesStepInterrupted(String productKey);

	@DefaultString("Product \"{0}\" files copying has completed.")
	String copyProductFilesStepCompleted(String productKey);

	@DefaultString("Product \"{0}\" files copying has failed.")
	String copyProductFilesStepFailed(String productKey);

	@DefaultString("All copied files will be removed.")
	String copyProductFilesStepRollback();

	@DefaultString("Copied files removal has been interrupted.")
	String copyProductFilesStepRollbackInterrupted();

	@DefaultString("Copied files has been removed.")
	String copyProductFilesStepRollbackCompleted();

	@DefaultString("Copied files removal has failed.")
	String copyProductFilesStepRollbackFailed();

	/**
	 * Product shortcuts creation family, with the same nine-text shape as the files copying
	 * family: five texts naming the product and four rollback texts that do not.
	 */
	@DefaultString("Product \"{0}\" shortcuts creation")
	String createProductShortcutsStepDescription(String productKey);

	@DefaultString("Product \"{0}\" shortcuts are being created.")
	String createProductShortcutsStepStarted(String productKey);

	@DefaultString("Product \"{0}\" shortcuts creation has been interrupted.")
	String createProductShortcutsStepInterrupted(String productKey);

	@DefaultString("Product \"{0}\" shortcuts creation has completed.")
	String createProductShortcutsStepCompleted(String productKey);

	@DefaultString("Product \"{0}\" shortcuts creation has failed.")
	String createProductShortcutsStepFailed(String productKey);

	@DefaultString("All created shortcuts will be removed.")
	String createProductShortcutsStepRollback();

	@DefaultString("Created shortcuts removal has been interrupted.")
	String createProductShortcutsStepRollbackInterrupted();

	@DefaultString("Created shortcuts has been removed.")
	String createProductShortcutsStepRollbackCompleted();

	/**
	 * This rollback failure text is worded about copied files, unlike the shortcut wording of its
	 * neighbours.
	 */
	@DefaultString("Copied files removal has failed.")
	String createProductShortcutsStepRollbackFailed();

	/**
	 * Product URI scheme registration family; the rollback texts cover removing the schemes this
	 * step registered.
	 */
	@DefaultString("Product \"{0}\" URI schemes registration")
	String registerProductUriSchemesStepDescription(String productKey);

	@DefaultString("Product \"{0}\" URI schemes are being registered.")
	String registerProductUriSchemesStepStarted(String productKey);

	@DefaultString("Product \"{0}\" URI schemes registration has been interrupted.")
	String registerProductUriSchemesStepInterrupted(String productKey);

	@DefaultString("Product \"{0}\" URI schemes registration has completed.")
	String registerProductUriSchemesStepCompleted(String productKey);

	@DefaultString("Product \"{0}\" URI schemes registration has failed.")
	String registerProductUriSchemesStepFailed(String productKey);

	@DefaultString("All registered URI schemes will be removed.")
	String registerProductUriSchemesStepRollback();

	@DefaultString("Registered URI schemes removal has been interrupted.")
	String registerProductUriSchemesStepRollbackInterrupted();

	@DefaultString("Registered URI schemes has been removed.")
	String registerProductUriSchemesStepRollbackCompleted();

	@DefaultString("Registered URI schemes removal has failed.")
	String registerProductUriSchemesStepRollbackFailed();

	/**
	 * Product macOS application bundle registration family; the rollback texts cover removing the
	 * bundles this step registered.
	 */
	@DefaultString("Product \"{0}\" macOS application bundles registration")
	String registerProductMacosApplicationsStepDescription(String productKey);

	@DefaultString("Product \"{0}\" macOS application bundles are being registered.")
	String registerProductMacosApplicationsStepStarted(String productKey);

	@DefaultString("Product \"{0}\" macOS application bundles registration has been interrupted.")
	String registerProductMacosApplicationsStepInterrupted(String productKey);

	@DefaultString("Product \"{0}\" macOS application bundles registration has completed.")
	String registerProductMacosApplicationsStepCompleted(String productKey);

	@DefaultString("Product \"{0}\" macOS application bundles registration has failed.")
	String registerProductMacosApplicationsStepFailed(String productKey);

	@DefaultString("All registered macOS application bundles will be removed.")
	String registerProductMacosApplicationsStepRollback();

	@DefaultString("Registered macOS application bundles removal has been interrupted.")
	String registerProductMacosApplicationsStepRollbackInterrupted();

	@DefaultString("Registered macOS application bundles has been removed.")
	String registerProductMacosApplicationsStepRollbackCompleted();

	@DefaultString("Registered macOS application bundles removal has failed.")
	String registerProductMacosApplicationsStepRollbackFailed();

	/**
	 * Takes a component name for a progress line during copying. It is separate from the step
	 * texts below, which describe the whole step.
	 */
	@DefaultString("Copying files for the component {0}.")
	String copyingComponentFiles(String componentName);

	/**
	 * The title names the component by its display name, while the started, interrupted, completed
	 * and failed texts that follow take the product as {0}. The step title and its progress lines
	 * therefore name different things.
	 */
	@DefaultString("Component files copying \"{0}\"")
	String copyComponentFilesStepDescription(String componentName);

	@DefaultString("Product \"{0}\" component files are being copied.")
	String copyComponentFilesStepStarted(String productKey);

	@DefaultString("Product \"{0}\" component files copying has been interrupted.")
	String copyComponentFilesStepInterrupted(String productKey);

	@DefaultString("Product \"{0}\" component files copying has completed.")
	String copyComponentFilesStepCompleted(String productKey);

	@DefaultString("Product \"{0}\" component files copying has failed.")
	String copyComponentFilesStepFailed(String productKey);

	@DefaultString("All copied files will be removed.")
	String copyComponentFilesStepRollback();

	@DefaultString("Copied files removal has been interrupted.")
	String copyComponentFilesStepRollbackInterrupted();

	@DefaultString("Copied files has been removed.")
	String copyComponentFilesStepRollbackCompleted();

	@DefaultString("Copied files removal has failed.")
	String copyComponentFilesStepRollbackFailed();

	/**
	 * Takes the ComponentKey object itself and reports that copying was skipped because the
	 * component was already installed.
	 */
	@DefaultString("Files copying is skipped because {0} was already installed.")
	String filesCopyingSkipped(ComponentKey componentKey);

	/**
	 * Component shortcut texts take the product first and then the component, and the patterns use
	 * {0} for the product and {1} for the component in that same order.
	 */
	@DefaultString("Product \"{0}\" component \"{1}\" shortcuts creation.")
	String copyComponentShortcutsStepDescription(String productKey, String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" shortcuts are being created.")
	String copyComponentShortcutsStepStarted(String productKey, String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" shortcuts creation has been interrupted.")
	String copyComponentShortcutsStepInterrupted(String productKey, String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" shortcuts creation has completed.")
	String copyComponentShortcutsStepCompleted(String productKey, String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" shortcuts creation has failed.")
	String copyComponentShortcutsStepFailed(String productKey, String componentKey);

	/**
	 * Rollback texts for the component shortcuts take no arguments, so the component is not
	 * repeated when its shortcuts are removed.
	 */
	@DefaultString("All created shortcuts will be removed.")
	String copyComponentShortcutsStepRollback();

	@DefaultString("Created shortcuts removal has been interrupted.")
	String copyComponentShortcutsStepRollbackInterrupted();

	@DefaultString("Created shortcuts has been removed.")
	String copyComponentShortcutsStepRollbackCompleted();

	@DefaultString("Created shortcuts removal has failed.")
	String copyComponentShortcutsStepRollbackFailed();

	/**
	 * Installer shortcut creation family; no text in it takes arguments, because only one
	 * installer is involved.
	 */
	@DefaultString("1C:Enterprise Installer shortcuts creation")
	String createInstallerShortcutsStepDescription();

	@DefaultString("1C:Enterprise Installer shortcuts are being created.")
	String createInstallerShortcutsStepStarted();

	@DefaultString("1C:Enterprise Installer shortcuts creation has been interrupted.")
	String createInstallerShortcutsStepInterrupted();

	@DefaultString("1C:Enterprise Installer shortcuts creation has completed.")
	String createInstallerShortcutsStepCompleted();

	@DefaultString("1C:Enterprise Installer shortcuts creation has failed.")
	String createInstallerShortcutsStepFailed();

	@DefaultString("All created shortcuts will be removed.")
	String createInstallerShortcutsStepRollback();

	@DefaultString("Created shortcuts removal has been interrupted.")
	String createInstallerShortcutsStepRollbackInterrupted();

	@DefaultString("Created shortcuts has been removed.")
	String createInstallerShortcutsStepRollbackCompleted();

	@DefaultString("Created shortcuts removal has failed.")
	String createInstallerShortcutsStepRollbackFailed();


	/**
	 * Component URI scheme texts take the product and then the component, with {0} and {1} in
	 * reading order.
	 */
	@DefaultString("Product \"{0}\" component \"{1}\" URI schemes registration.")
	String registerComponentUriSchemesStepDescription(String productKey,String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" URI schemes are being registered.")
	String registerComponentUriSchemesStepStarted(String productKey,String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" URI schemes registration has been interrupted.")
	String registerComponentUriSchemesStepInterrupted(String productKey,String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" URI schemes registration has completed.")
	String registerComponentUriSchemesStepCompleted(String productKey,String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" URI schemes registration has failed.")
	String registerComponentUriSchemesStepFailed(String productKey,String componentKey);

	/**
	 * Rollback texts for the component URI scheme step take no arguments.
	 */
	@DefaultString("All registered URI schemes will be removed.")
	String registerComponentUriSchemesStepRollback();

	@DefaultString("Registered URI schemes removal has been interrupted.")
	String registerComponentUriSchemesStepRollbackInterrupted();

	@DefaultString("Registered URI schemes has been removed.")
	String registerComponentUriSchemesStepRollbackCompleted();

	@DefaultString("Registered URI schemes removal has failed.")
	String registerComponentUriSchemesStepRollbackFailed();


	/**
	 * Component macOS bundle texts take the product and then the component, with {0} and {1} in
	 * reading order.
	 */
	@DefaultString("Product \"{0}\" component \"{1}\" macOS application bundles registration.")
	String registerComponentMacosApplicationsStepDescription(String productKey,String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" macOS application bundles are being registered.")
	String registerComponentMacosApplicationsStepStarted(String productKey,String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" macOS application bundles registration has been interrupted.")
	String registerComponentMacosApplicationsStepInterrupted(String productKey,String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" macOS application bundles registration has completed.")
	String registerComponentMacosApplicationsStepCompleted(String productKey,String componentKey);

	@DefaultString("Product \"{0}\" component \"{1}\" macOS application bundles registration has failed.")
	String registerComponentMacosApplicationsStepFailed(String productKey,String componentKey);

	/**
	 * The rollback texts for the component macOS bundles take no arguments, so they do not name
	 * either the product or the component.
	 */
	@DefaultString("All registered macOS application bundle registrations will be removed.")
	String registerComponentMacosApplicationsStepRollback();

	@DefaultString("Registered macOS application bundles unregister operation has been interrupted.")
	String registerComponentMacosApplicationsStepRollbackInterrupted();

	@DefaultString("Registered macOS application bundles has been removed.")
	String registerComponentMacosApplicationsStepRollbackCompleted();

	@DefaultString("Registered macOS application bundles removal has failed.")
	String registerComponentMacosApplicationsStepRollbackFailed();


	/**
	 * Installer URI scheme registration family; no text in it takes arguments.
	 */
	@DefaultString("1C:Enterprise Installer URI schemes registration")
	String registerInstallerUriSchemesStepDescription();

	@DefaultString("1C:Enterprise Installer URI schemes are being registered.")
	String registerInstallerUriSchemesStepStarted();

	@DefaultString("1C:Enterprise Installer URI schemes registration has been interrupted.")
	String registerInstallerUriSchemesStepInterrupted();

	@DefaultString("1C:Enterprise Installer URI schemes registration has completed.")
	String registerInstallerUriSchemesStepCompleted();

	@DefaultString("1C:Enterprise Installer URI schemes registration has failed.")
	String registerInstallerUriSchemesStepFailed();

	@DefaultString("All registered URI schemes will be removed.")
	String registerInstallerUriSchemesStepRollback();

	@DefaultString("Registered URI schemes removal has been interrupted.")
	String registerInstallerUriSchemesStepRollbackInterrupted();

	@DefaultString("Registered URI schemes has been removed.")
	String registerInstallerUriSchemesStepRollbackCompleted();

	@DefaultString("Registered URI schemes removal has failed.")
	String registerInstallerUriSchemesStepRollbackFailed();


	/**
	 * Installer macOS bundle registration family; its rollback texts speak of unregistering, while
	 * the product and component families above speak of removal.
	 */
	@DefaultString("1C:Enterprise Installer macOS application bundles registration")
	String registerInstallerMacosApplicationsStepDescription();

	@DefaultString("1C:Enterprise Installer macOS application bundles are being registered.")
	String registerInstallerMacosApplicationsStepStarted();

	@DefaultString("1C:Enterprise Installer macOS application bundles registration has been interrupted.")
	String registerInstallerMacosApplicationsStepInterrupted();

	@DefaultString("1C:Enterprise Installer macOS application bundles registration has completed.")
	String registerInstallerMacosApplicationsStepCompleted();

	@DefaultString("1C:Enterprise Installer macOS application bundles registration has failed.")
	String registerInstallerMacosApplicationsStepFailed();

	@DefaultString("All registered macOS application bundles will be unregistered.")
	String registerInstallerMacosApplicationsStepRollback();

	@DefaultString("Registered macOS application bundles unregister has been interrupted.")
	String registerInstallerMacosApplicationsStepRollbackInterrupted();

	@DefaultString("Registered macOS application bundles has been unregistered.")
	String registerInstallerMacosApplicationsStepRollbackCompleted();

	@DefaultString("Registered macOS application bundles unregister has failed.")
	String registerInstallerMacosApplicationsStepRollbackFailed();


	/**
	 * The pattern puts {1} before {0}, so the component appears first although the product is the
	 * first parameter. For example, installRingModulesStepDescription("P", "C") reads: Ring
	 * modules installation for "C" (P). The parameters must stay in product, component order.
	 */
	@DefaultString("Ring modules installation for \"{1}\" ({0})")
	String installRingModulesStepDescription(String productKey,String componentKey);

	/**
	 * The progress, interrupted, completed and failed texts also show the component ({1}) before
	 * the product ({0}).
	 */
	@DefaultString("Ring modules registration of component \"{1}\" for product \"{0}\" are being installed.")
	String installRingModulesStepStarted(String productKey, String componentKey);

	@DefaultString("Ring modules registration of component \"{1}\" for product \"{0}\" has been interrupted.")
	String installRingModulesStepInterrupted(String productKey, String componentKey);

	@DefaultString("Ring modules registration of component \"{1}\" for product \"{0}\" completed.")
	String installRingModulesStepCompleted(String productKey, String componentKey);

	@DefaultString("Ring modules registration of component \"{1}\" for product \"{0}\" has failed.")
	String installRingModulesStepFailed(String productKey, String componentKey);

	/**
	 * The four rollback texts of the ring modules step take no arguments, so they cannot say whose
	 * modules are being unregistered.
	 */
	@DefaultString("All registered modules will be unregistered.")
	String installRingModulesStepRollback();

	@DefaultString("Registered modules unregistered has been interrupetd.")
	String installRingModulesStepRollbackInterrupted();

	@DefaultString("Registered modules unregistered has completed.")
	String installRingModulesStepRollbackCompleted();

	@DefaultString("Registered modules unregistered has failed.")
	String installRingModulesStepRollbackFailed();


	/**
	 * Here too the component ({1}) appears in the text before the product ({0}), while the
	 * signature takes the product first.
	 */
	@DefaultString("System variables of component \"{1}\" of product \"{0}\" update")
	String exportComponentPathStepDescription(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" path of product \"{0}\" is being added into system variables.")
	String exportComponentPathStepStarted(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" path of product \"{0}\" export has been added into system variables.")
	String exportComponentPathStepInterrupted(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" path of product \"{0}\" has been added into system variables.")
	String exportComponentPathStepCompleted(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" path of product \"{0}\" export into system variables has failed.")
	String exportComponentPathStepFailed(String productKey, String componentKey);

	/**
	 * The rollback texts take no arguments; the first one says the system variables will stay as
	 * they were.
	 */
	@DefaultString("System variables will stay as before.")
	String exportComponentPathStepRollback();

	@DefaultString("System variables rollback has been interrupted.")
	String exportComponentPathStepRollbackInterrupted();

	@DefaultString("System variables has been rolled back.")
	String exportComponentPathStepRollbackCompleted();

	@DefaultString("System variables rollback has failed.")
	String exportComponentPathStepRollbackFailed();


	/**
	 * Install and modify each have their own commit texts with identical patterns, so the
	 * resulting sentence alone does not show which kind of commit ran.
	 */
	@DefaultString("Information about the product \"{0}\" inventory commit.")
	String installProductCommitInventoryStepDescription(String productKey);

	@DefaultString("The product \"{0}\" information is being committing into the inventory.")
	String installProductCommitInventoryStep(String productKey);

	@DefaultString("The product \"{0}\" information has been committed into the inventory.")
	String installProductCommitInventoryStepCompleted(String productKey);

	@DefaultString("The product \"{0}\" information commitment into the inventory has failed.")
	String installProductCommitInventoryStepFailed(String productKey);


	/**
	 * Commit texts for the modify flow: title, progress, completed and failed, each taking the
	 * product as {0} and none with interrupted or rollback variants.
	 */
	@DefaultString("Information about the product \"{0}\" inventory commit.")
	String modifyProductCommitInventoryStepDescription(String productKey);

	@DefaultString("The product \"{0}\" information is being committing into the inventory.")
	String modifyProductCommitInventoryStep(String productKey);

	@DefaultString("The product \"{0}\" information has been committed into the inventory.")
	String modifyProductCommitInventoryStepCompleted(String productKey);

	@DefaultString("The product \"{0}\" information commitment into the inventory has failed.")
	String modifyProductCommitInventoryStepFailed(String productKey);


	/**
	 * Removal of singleton component files during a product installation: title, progress,
	 * completed and failed texts, each with the product as {0}.
	 */
	@DefaultString("Singletone component files removal in the process of product \"{0}\" installation")
	String deleteOldSingletonFilesStepDescription(String productKey);

	@DefaultString("Singleton component files are being removed in the process of product \"{0}\" installation.")
	String deleteOldSingletonFilesStep(String productKey);

	@DefaultString("Singleton component files has been removed in the process of product \"{0}\" installation.")
	String deleteOldSingletonFilesStepCompleted(String productKey);

	@DefaultString("Singleton component files removal in the process of product \"{0}\" installation has failed.")
	String deleteOldSingletonFilesStepFailed(String productKey);

	/**
	 * Takes the directory as a String, not a Path, so the caller converts it before the call.
	 */
	@DefaultString("Cannot delete directory \"{0}\".")
	String cannotDeleteDirectory(String directory);


	/**
	 * Inventory version family for uninstalling a product. Its rollback texts follow the Rollback,
	 * Rolledback and RollbackFailed naming, with no interrupted-rollback text.
	 */
	@DefaultString("Inventory version creation for product \"{0}\" uninstallation creation.")
	String createUninstallProductInventoryVersionStepDescription(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" uninstallation is being created.")
	String createUninstallProductInventoryVersionStep(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" uninstallation creation has been interrupted.")
	String createUninstallProductInventoryVersionStepInterrupted(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" uninstallation creation completed.")
	String createUninstallProductInventoryVersionStepCompleted(String productKey);

	@DefaultString("Inventory version creation for product \"{0}\" uninstallation creation has failed.")
	String createUninstallProductInventoryVersionStepFailed(String productKey);

	@DefaultString("Inventory will be rolled back.")
	String createUninstallProductInventoryVersionRollback();

	@DefaultString("Inventory has been rolled back.")
	String createUninstallProductInventoryVersionRolledback();

	@DefaultString("Inventory rollback has failed.")
	String createUninstallProductInventoryVersionRollbackFailed();


	/**
	 * Product unregistration during uninstall: progress, completed, failed and title texts, with
	 * no interrupted or rollback variants.
	 */
	@DefaultString("Information about product \"{0}\" is being removed from the inventory.")
	String unregisterProductStep(String productKey);

	@DefaultString("Information about product \"{0}\" has been removed from the inventory.")
	String unregisterProductStepCompleted(String productKey);

	@DefaultString("Information about product \"{0}\" removal has failed from the inventory.")
	String unregisterProductStepFailed(String productKey);

	@DefaultString("Product \"{0}\" unregistration")
	String unregisterProductStepDescription(String productKey);


	/**
	 * Commit of the uninstall into the inventory; title, progress, completed and failed texts,
	 * each naming the product.
	 */
	@DefaultString("Information about the uninstalling product \"{0}\" is commited into the inventory.")
	String uninstallProductCommitInventoryStepDescription(String productKey);

	@DefaultString("Information about the uninstalling product \"{0}\" is being commited into the inventory.")
	String uninstallProductCommitInventoryStep(String productKey);

	@DefaultString("Information about the uninstalling product \"{0}\" has been commited into the inventory.")
	String uninstallProductCommitInventoryStepCompleted(String productKey);

	@DefaultString("Information about the uninstalling product \"{0}\" commit into the inventory has failed.")
	String uninstallProductCommitInventoryStepFailed(String productKey);


	/**
	 * Ring module removal texts take the product first but show the component ({1}) before the
	 * product ({0}) in the sentence.
	 */
	@DefaultString("Removal of component \"{1}\"'s ring modules in the process of uninstallation of product \"{0}\".")
	String deleteRingModulesStepDescription(String productKey, String componentKey);

	@DefaultString("Component \"{1}\"'s ring modules are being removed in the process of uninstallation of product \"{0}\".")
	String deleteRingModulesStep(String productKey, String componentKey);

	@DefaultString("Component \"{1}\"'s ring modules has been removed in the process of uninstallation of product \"{0}\".")
	String deleteRingModulesStepCompleted(String productKey, String componentKey);

	@DefaultString("Failed to remove component \"{1}\"'s ring modules in the process of uninstallation of product \"{0}\".")
	String deleteRingModulesStepFailed(String productKey, String componentKey);


	/**
	 * System variable cleanup for one component during product removal; the title and the three
	 * result texts take product then component.
	 */
	@DefaultString("System variables update for component \"{1}\" in the process of removal product \"{0}\"")
	String deleteComponentPathsStepDescription(String productKey, String componentKey);

	@DefaultString("System variables are being cleared of component \"{1}\" executables paths in the process of product \"{0}\" removal.")
	String deleteComponentPathsStep(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" executables paths have been removed from system variables in the process of product \"{0}\" removal.")
	String deleteComponentPathsStepCompleted(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" executables paths have not been removed from system variables in the process of product \"{0}\" removal due to failure.")
	String deleteComponentPathsStepFailed(String productKey, String componentKey);


	/**
	 * Component files removal step texts take product then component. deletingComponentFiles below
	 * takes only a component name, for a per-component progress line.
	 */
	@DefaultString("Component \"{1}\" files removal in the process of product \"{0}\" uninstallation")
	String deleteComponentFilesStepDescription(String productKey, String componentKey);

	@DefaultString("Deleting files of the component {0}.")
	String deletingComponentFiles(String componentName);

	@DefaultString("Component \"{1}\" files are being removed in the process of product \"{0}\" removal.")
	String deleteComponentFilesStep(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" files has been removed in the process of product \"{0}\" removal.")
	String deleteComponentFilesStepCompleted(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" files has not been removed die to failure in the process of product \"{0}\" removal.")
	String deleteComponentFilesStepFailed(String productKey, String componentKey);


	/**
	 * Component shortcut removal during product uninstall; four texts, all with product first and
	 * component second in the signature.
	 */
	@DefaultString("Component \"{1}\" shortcuts removal in the process of product \"{0}\" uninstallation")
	String deleteComponentShortcutsStepDescription(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" shortcuts are being removed in the process of product \"{0}\" removal.")
	String deleteComponentShortcutsStep(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" shortcuts has been removed in the process of product \"{0}\" removal.")
	String deleteComponentShortcutsStepCompleted(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" shortcuts has not been removed die to failure in the process of product \"{0}\" removal.")
	String deleteComponentShortcutsStepFailed(String productKey, String componentKey);


	/**
	 * Component URI scheme removal during product uninstall; the failed text says the schemes were
	 * not removed.
	 */
	@DefaultString("Component \"{1}\" URI schemes removal in the process of product \"{0}\" uninstallation")
	String unregisterComponentUriSchemesStepDescription(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" URI schemes are being removed in the process of product \"{0}\" removal.")
	String unregisterComponentUriSchemesStep(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" URI schemes has been removed in the process of product \"{0}\" removal.")
	String unregisterComponentUriSchemesStepCompleted(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" URI schemes has not been removed due to failure in the process of product \"{0}\" removal.")
	String unregisterComponentUriSchemesStepFailed(String productKey, String componentKey);


	/**
	 * Component macOS bundle unregistration during product uninstall; four texts taking product
	 * then component.
	 */
	@DefaultString("Component \"{1}\" macOS application bundle registrations removal in the process of product \"{0}\" uninstallation")
	String unregisterComponentMacosApplicationsStepDescription(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" macOS application bundles are being unregistered in the process of product \"{0}\" removal.")
	String unregisterComponentMacosApplicationsStep(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" macOS application bundles has been unregistered in the process of product \"{0}\" removal.")
	String unregisterComponentMacosApplicationsStepCompleted(String productKey, String componentKey);

	@DefaultString("Component \"{1}\" macOS application bundles has not been unregistered due to failure in the process of product \"{0}\" removal.")
	String unregisterComponentMacosApplicationsStepFailed(String productKey, String componentKey);


	/**
	 * Product files removal: title, progress, completed and failed texts, plus
	 * deletingProductFiles, which takes a product name for a progress line.
	 */
	@DefaultString("Product files removal \"{0}\"")
	String deleteProductFilesStepDescription(String productKey);

	@DefaultString("Product \"{0}\" files are being removed.")
	String deleteProductFilesStep(String productKey);

	@DefaultString("Product \"{0}\" files has been removed.")
	String deleteProductFilesStepCompleted(String productKey);

	@DefaultString("Failed to remove product \"{0}\" files.")
	String deleteProductFilesStepFailed(String productKey);

	@DefaultString("Deleting files for the product {0}.")
	String deletingProductFiles(String productName);

	/**
	 * Product shortcut removal; its failure method is named deleteShortcutsFilesStepFailed rather
	 * than following the deleteProductShortcuts prefix, so callers have to use that name.
	 */
	@DefaultString("Product shortcuts removal \"{0}\"")
	String deleteProductShortcutsStepDescription(String productKey);

	@DefaultString("Product \"{0}\" shortcuts are being removed.")
	String deleteProductShortcutsStep(String productKey);

	@DefaultString("Product \"{0}\" shortcuts has been removed.")
	String deleteProductShortcutsStepCompleted(String productKey);

	@DefaultString("Failed to remove product \"{0}\" shortcuts.")
	String deleteShortcutsFilesStepFailed(String productKey);


	/**
	 * Product URI scheme removal: title, progress, completed and failed texts, each with the
	 * product as {0}.
	 */
	@DefaultString("Product URI schemes removal \"{0}\"")
	String unregisterProductUriSchemesStepDescription(String productKey);

	@DefaultString("Product \"{0}\" URI schemes are being removed.")
	String unregisterProductUriSchemesStep(String productKey);

	@DefaultString("Product \"{0}\" URI schemes has been removed.")
	String unregisterProductUriSchemesStepCompleted(String productKey);

	@DefaultString("Failed to remove product \"{0}\" URI schemes.")
	String unregisterProductUriSchemesStepFailed(String productKey);


	/**
	 * Product macOS bundle unregistration: title, progress, completed and failed texts, each with
	 * the product as {0}.
	 */
	@DefaultString("Product macOs application bundles registration removal \"{0}\"")
	String unregisterProductMacosApplicationsStepDescription(String productKey);

	@DefaultString("Product \"{0}\" macOS application bundles are being unregistered.")
	String unregisterProductMacosApplicationsStep(String productKey);

	@DefaultString("Product \"{0}\" macOS application bundles has been unregistered.")
	String unregisterProductMacosApplicationsStepCompleted(String productKey);

	@DefaultString("Failed to unregister product \"{0}\" macOS application bundles.")
	String unregisterProductMacosApplicationsStepFailed(String productKey);


	/**
	 * Installation of the installer itself; the five texts take no arguments and there is no
	 * rollback text in this family.
	 */
	@DefaultString("1C:Enterprise Installer installation")
	String installInstallerStepDescription();

	@DefaultString("1C:Enterprise Installer is being installed.")
	String installInstallerStep();

	@DefaultString("1C:Enterprise Installer installation has been cancelled.")
	String installInstallerStepInterrupted();

	@DefaultString("1C:Enterprise Installer installation has completed.")
	String installInstallerStepCompleted();

	@DefaultString("1C:Enterprise Installer installation has failed.")
	String installInstallerStepFailed();


	/**
	 * Reinstallation of the installer. Its title reads as an update, while the progress and result
	 * texts speak of reinstallation.
	 */
	@DefaultString("1C:Enterprise Installer is being reinstalled.")
	String reinstallInstallerStep();

	@DefaultString("1C:Enterprise Installer update")
	String reinstallInstallerStepDescription();

	@DefaultString("1C:Enterprise Installer reinstallation has been cancelled.")
	String reinstallInstallerStepInterrupted();

	@DefaultString("1C:Enterprise Installer reinstallation has completed.")
	String reinstallInstallerStepCompleted();

	@DefaultString("1C:Enterprise Installer reinstallation has failed.")
	String reinstallInstallerStepFailed();


	/**
	 * Generic rollback texts with no arguments for a step made of other steps; they do not name
	 * which actions were undone.
	 */
	@DefaultString("All done actions will be rolled back.")
	String recursiveStepRollback();

	@DefaultString("All done actions has been rolled back.")
	String recursiveStepRolledback();

	@DefaultString("Rollback has failed.")
	String recursiveStepRollbackFailed();

	/**
	 * Top-level product installation texts: title, progress, cancelled, completed and failed, each
	 * with the product as {0}.
	 */
	@DefaultString("Product \"{0}\" installation")
	String installProductStepDescription(String productKey);

	@DefaultString("Product \"{0}\" is being installed.")
	String installProductStep(String productKey);

	@DefaultString("Product \"{0}\" installation has been cancelled.")
	String installProductStepInterrupted(String productKey);

	@DefaultString("Product \"{0}\" has been installed.")
	String installProductStepCompleted(String productKey);

	@DefaultString("Product \"{0}\" installation has failed.")
	String installProductStepFailed(String productKey);

	/**
	 * Top-level product modification texts, same shape as installation and also with the product
	 * as {0}.
	 */
	@DefaultString("Product \"{0}\" modification")
	String modifyProductStepDescription(String productKey);

	@DefaultString("Product \"{0}\" is being modified.")
	String modifyProductStep(String productKey);

	@DefaultString("Product \"{0}\" modification has been interrupted.")
	String modifyProductStepInterrupted(String productKey);

	@DefaultString("Product \"{0}\" has been modified.")
	String modifyProductStepCompleted(String productKey);

	@DefaultString("Product \"{0}\" modification has failed.")
	String modifyProductStepFailed(String productKey);

	/**
	 * Top-level product uninstallation texts; as in the unregister families, the progress text
	 * comes before the title.
	 */
	@DefaultString("Product \"{0}\" is being uninstalled.")
	String uninstallProductStep(String productKey);

	@DefaultString("Product uninstallation \"{0}\"")
	String uninstallProductStepDescription(String productKey);

	@DefaultString("Product \"{0}\" uninstallation has been cancelled.")
	String uninstallProductStepInterrupted(String productKey);

	@DefaultString("Product \"{0}\" has been uninstalled.")
	String uninstallProductStepCompleted(String productKey);

	@DefaultString("Product \"{0}\" uninstallation has failed.")
	String uninstallProductStepFailed(String productKey);

	/**
	 * Takes the product name as a String and is worded for an unexpected exception during the
	 * rollback of product user management.
	 */
	@DefaultString("Unexpected exception occurred during product user management rollback \"{0}\".")
	String rollbackExceptionOccured(String productName);

	/**
	 * User management texts come in creation and update pairs for started, interrupted, completed
	 * and failed, so the caller picks the variant for the action it takes. The completed texts end
	 * without a period.
	 */
	@DefaultString("User for product \"{0}\" is being created.")
	String manageProductUserCreationStepStarted(String productKey);

	@DefaultString("User for product \"{0}\" is being updated.")
	String manageProductUserUpdateStepStarted(String productKey);

	@DefaultString("User creation for product \"{0}\" has been interrupted.")
	String manageProductUserCreationStepInterrupted(String productKey);

	@DefaultString("User update for product \"{0}\" has been interrupted.")
	String manageProductUserUpdateStepInterrupted(String productKey);

	@DefaultString("User for product \"{0}\" has been created")
	String manageProductUserCreationStepCompleted(String productKey);

	@DefaultString("User for product \"{0}\" has been updated")
	String manageProductUserUpdateStepCompleted(String productKey);

	@DefaultString("User creation for product \"{0}\" has failed.")
	String manageProductUserCreationStepFailed(String productKey);

	@DefaultString("User update for product \"{0}\" has failed.")
	String manageProductUserUpdateStepFailed(String productKey);

	/**
	 * The four rollback texts below are shared by creation and update and take no arguments; the
	 * first states that no new users will appear.
	 */
	@DefaultString("No new users will appear in the system.")
	String manageProductUserStepRollback();

	@DefaultString("Local users list revert has been interrupted.")
	String manageProductUserStepRollbackInterrupted();

	@DefaultString("Local users has been reverted.")
	String manageProductUserStepRollbackCompleted();

	@DefaultString("Failed to revert local users list.")
	String manageProductUserStepRollbackFailed();

	/**
	 * Title of the user management step; takes the product name as a String.
	 */
	@DefaultString("Product user management \"{0}\"")
	String productUserManagement(String productName);

	/**
	 * Used when a user to be created already exists; userNotExists below is its counterpart for an
	 * update of a user that does not exist.
	 */
	@DefaultString("Can not create user {0}. User already exists.")
	String userAlreadyExists(String userName);

	@DefaultString("Can not update user {0}. User does not exist.")
	String userNotExists(String userName);

	/**
	 * Confirmed directories removal: a title, a failure text and a started text. There is no
	 * completed, interrupted or rollback text, and the started text itself says the operation
	 * cannot be cancelled.
	 */
	@DefaultString("Confirmed directories removal")
	String deleteConfirmedDirectoriesStepDescription();

	@DefaultString("Confirmed directories removal failure.")
	String deleteConfirmedDirectoriesStepFailure();

	@DefaultString("Confirmed for removal directories are being removed. Operation can not be cancelled.")
	String deleteConfirmedDirectoriesStepStarted();

	/**
	 * Takes the SemanticVersion object itself rather than a String.
	 */
	@DefaultString("Current 1C:Enterprise Installer version is {0}.")
	String currentInstallerVersion(SemanticVersion currentVersion);

	/**
	 * {1} is the minimum installer version the product needs, passed as a SemanticVersion; {0} is
	 * the product name as a String.
	 */
	@DefaultString("Product {0} requires 1C:Enterprise Installer version higher or equal to {1} for installation.")
	String incorrectDistroInstallerVersion(String productName, SemanticVersion semanticVersion);

	/**
	 * Headers ending in a colon: the products themselves are not part of the text and have to
	 * follow it. One header is for installation from a distro, the other for uninstallation from
	 * the inventory.
	 */
	@DefaultString("A list of products unavailable for installation:")
	String unavailableDistroProductsList();

	@DefaultString("A list of products unavailable for uninstallation:")
	String unavailableInventoryProductsList();

	/**
	 * From here on are short past-tense notices. Most take typed keys (DistroKey, ProductKey,
	 * ComponentKey, Path) instead of Strings, while the user notices take plain names.
	 */
	@DefaultString("Distro \"{0}\" has been unregistered.")
	String distroUnregistered(DistroKey distroKey);

	@DefaultString("Distro \"{0}\" has been registered.")
	String distroRegistered(DistroKey distroKey);

	@DefaultString("Product \"{0}\" has been installed.")
	String productInstalled(ProductKey productKey);

	@DefaultString("Product \"{0}\" has been uninstalled.")
	String productUninstalled(ProductKey productKey);

	@DefaultString("Product \"{0}\" components has been uninstalled.")
	String productComponentsUninstalled(ProductKey productKey);

	@DefaultString("Product \"{0}\" components has been installed.")
	String productComponentsInstalled(ProductKey productKey);

	/**
	 * The pattern shows the component ({1}) before the product ({0}), while the signature takes
	 * the ProductKey first; componentUninstalled below does the same.
	 */
	@DefaultString("Component \"{1}\" of product \"{0}\" has been installed.")
	String componentInstalled(ProductKey productKey, ComponentKey componentKey);

	@DefaultString("Component \"{1}\" of product \"{0}\" has been uninstalled.")
	String componentUninstalled(ProductKey productKey,ComponentKey componentKey);

	/**
	 * Takes a Path object, not a String, for the deleted directory.
	 */
	@DefaultString("Directory \"{0}\" has been deleted.")
	String directoryDeleted(Path dir);

	@DefaultString("User has confirmed the removal of existing directories.")
	String directoryRemovalConfirmed();

	/**
	 * The installer notices take a ComponentKey, so the installer is identified by a component
	 * key.
	 */
	@DefaultString("1C:Enterprise Installer \"{0}\" has been uninstalled.")
	String installerUninstalled(ComponentKey componentKey);

	@DefaultString("1C:Enterprise Installer \"{0}\" has been installed.")
	String installerInstalled(ComponentKey componentKey);

	@DefaultString("User \"{0}\" has been created.")
	String userCreated(String userName);

	@DefaultString("User \"{0}\" has been deleted.")
	String userDeleted(String userName);

	@DefaultString("User \"{0}\" has been updated.")
	String userUpdated(String userName);

	@DefaultString("User \"{0}\" comment has been restored.")
	String userCommentRestored(String userName);

	/**
	 * The groups arrive as one String, so the caller joins several group names before the call;
	 * userRemovedFromGroups works the same way.
	 */
	@DefaultString("User \"{0}\" has been added to the following groups \"{1}\".")
	String userAddedToGroups(String userName, String userGroup);

	@DefaultString("User \"{0}\" has been removed from the following groups \"{1}\".")
	String userRemovedFromGroups(String userName, String userGroup);

	@DefaultString("User group \"{0}\" has been created.")
	String userGroupCreated(String userGroupName);

	@DefaultString("User group \"{0}\" has been deleted.")
	String userGroupDeleted(String userGroupName);

	/**
	 * The pattern shows the right ({1}) before the user ({0}), while the signature takes the user
	 * name first; userAccountRightRemoved below does the same.
	 */
	@DefaultString("Account right \"{1}\" has been added for user \"{0}\".")
	String userAccountRightAdded(String userName, String accountRightName);

	@DefaultString("Account right \"{1}\" has been removed for user \"{0}\".")
	String userAccountRightRemoved(String userName, String accountRightName);

	/**
	 * Takes no arguments, so the text names neither the signed item nor the reason the validation
	 * failed.
	 */
	@DefaultString("Signature validation failed.")
	String signatureValidationFailed();
}
