package com._1c.installer.logic.impl.session.install.plan.steps.base;

import com._1c.installer.logic.session.install.IInstallationListener;

import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Интерфейс шага плана установки основной конфигурации.
 * 
 */
public interface IStep
{

	/**
	 * Выполнение шага
	 */
	public void apply(IInstallationListener listener);

	/**
	 * Выполнение отката шага
	 */
	public void rollback(IInstallationListener listener);

	/**
	 * Для шага в случае ошибки выполнения (иными словами в фазе {@link ActivityPhase#FAILED}) предоставляется список
	 * инструкций пользователю для ручного освобождения ресурсов. Если для конкретного шага нет инструкций для
	 * освобождения ресурсов, то должен быть возвращён список, состоящий из одного элемента, который будет содержать текст
	 * следующего содержания: "Override method {@link IStep#getUserRecoveryInstructions()} Of class theClassName: it
	 * should contain recovery instructions addressed to users".
	 */
	@Nonnull
	public List<String> getUserRecoveryInstructions();

	/**
	 * Текущее состояние apply-фазы шага.
	 */
	@Nonnull
	public StepApplyStatus getApplyStatus();

	/**
	 * Текущее состояние rollback-фазы шага.
	 */
	@Nonnull
	public StepRollbackStatus getRollbackStatus();

	/**
	 * Вес шага. Вес шага определяет изменение показателя прогресса в связи с его применением. Шаг может
	 * содержать нетривиальную логику и его продолжительность не обязательно должна быть соизмерима с весом шага.
	 */
	@Nonnegative
	default double getWeight()
	{
		// Zero by default, so a step that does not override this adds nothing to progress.
		return 0;
	}

	/**
	 * Определяет что шаг является изолированным, то есть после его применения или отката все файлы относящиеся к
	 * устанавливаемым или удаляемым компонентам уже не требуются.
	 * 
	 * @return True, если после завершения шага его артефакты более не требуются.
	 */
	default boolean isIsolatedStep()
	{
		// False by default: the step's files are treated as still needed after it runs.
		return false;
	}

	/**
	 * Определяет, что шаг является шагом удаления.
	 * 
	 * @return True, если шаг удаляет что-либо.
	 */
	default boolean isRemovalStep()
	{
		return false;
	}

	/**
	 * Определяет, нужно ли отображать шаг пользователю. Сервисные шаги пользователю не отображаются.
	 * 
	 * @return True, если шаг нужно отображать пользователю.
	 */
	default boolean isImportantForUser()
	{
		// True by default; service steps override this to stay hidden.
		return true;
	}
}
