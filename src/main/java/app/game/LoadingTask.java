package app.game;

final class LoadingTask implements Runnable {

	private final RaceCanvas canvas;

	LoadingTask(final RaceCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {	
		// Each pass adds 10 and loading stops only at 100, which takes ten passes from 0.
		while (this.canvas.needsReload) {
			this.canvas.loadProgress += 10;
			this.canvas.raceView.loadStage(this.canvas.levelData, this.canvas.loadProgress, RaceCanvas.screenWidth, RaceCanvas.screenHeight, 0);
			if (this.canvas.loadProgress >= 100) {
				System.gc();
				this.canvas.needsReload = false;
			}
		}
	}
}
