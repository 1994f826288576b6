package app.game;

final class LoadingTask implements Runnable {

	private final RaceCanvas state;

	LoadingTask(final RaceCanvas state) {
		this.state = state;
	}

	public final void run() {	
		while (this.state.needsReload) {
			RaceCanvas canvas = this.state;
			canvas.loadProgress +=  10;
			this.state.raceView.loadStage(this.state.levelData, this.state.loadProgress, RaceCanvas.screenWidth, RaceCanvas.screenHeight, 0);
			if (this.state.loadProgress >= 100) {
				System.gc();
				this.state.needsReload = false;
			}
		}
	}
}
