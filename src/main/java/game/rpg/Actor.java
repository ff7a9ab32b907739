/*
 * Models one wandering enemy on a map scene. The constructor places it at a random height inside
 * the level's vertical band. Each update call moves it one step by its move mode and reverses at
 * the band edges or at the ends of the stretch from baseX to baseX + range. draw picks a sprite
 * cell from the direction and a draw counter; in direction, bit 1 means rightward and bit 2
 * downward, and index 2 neither moves nor animates.
 */
package game.rpg;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Actor类用于代表游戏当中的敌人.
 */
public final class Actor {

	/**
	 * 敌人帧图像引用
	 */
	int index;

	/**
	 * 敌人占据的区域
	 */
	Box body;

	byte phase;

	/**
	 * 游戏场景
	 */
	MapScene scene;

	/**
	 * 帧图的单个大小
	 */
	final static int frameSizes[][] = { { 31, 32 }, { 31, 32 } };

	/**
	 * 敌人执行移动动作时的模式
	 */
	byte moveMode;

	/**
	 * 敌人的移动方向
	 */
	int direction = 1;
	
	/**
	 * 动画每下个帧图所需要的时间,用于管理帧动画
	 */
	int frameTick = 0;

	/**
	 * 敌人移动基准线
	 */
	int baseX = 0;
	
	/**
	 * 游走范围
	 */
	int range;
	
	/**
	 * 敌人移动的速度
	 */
	int speed = 3;
	
	/**
	 * 敌人步长
	 */
	int stepSize = 2;

	/**
	 * Actor类的构造函数.
	 * 
	 * @param scene
	 *            游戏场景
	 * @param index
	 *            敌人帧图像引用
	 * @param moveMode
	 *            敌人执行移动动作时的模式
	 * @param baseX
	 *            敌人的基准线横坐标
	 * @param range
	 *            移动范围
	 */
	public Actor(MapScene scene, int index, int moveMode, int baseX,
			int range) {
		this.body = new Box();
		this.phase = 1;
		this.scene = scene;
		this.index = index;

		if (this.scene.enemyImages[this.index] == null) {
			this.scene.loadEnemyImage(this.index);
		}

		// body的init函数
		this.moveMode = (byte) moveMode;
		this.baseX = baseX;
		body.originX = this.baseX;
		// 在活动范围内随机选取距屏幕底部的高度
		int offset = Math.abs(new Random(System.currentTimeMillis() + 2 * baseX)
						.nextInt())
						% (MapConfig.moveRanges[scene.levelIndex][0] - 10 - MapConfig.moveRanges[scene.levelIndex][1])
						+ MapConfig.moveRanges[scene.levelIndex][1];
		// offset ranges from moveRanges[level][1] to moveRanges[level][0] - 11 above the screen
		// bottom, e.g. 60 and 20 give 20 to 49; a zero span throws ArithmeticException.
		body.originY = GameData.screenHeight - offset;
		body.originY -= 5;

		this.range = range;

		if (this.index == 0) {
			// Index 0 starts heading left, going up on an even offset and down on an odd one;
			// other indices keep 1, which means right and up.
			direction = (offset % 2 == 0) ? 0 : 2;
		}

		body.extentX = 19;
		body.extentY = 9;
	}

	/**
	 * 更新一次状态.
	 */
	public final void update() {
		// 判断是否是boss
		if (this.index == 2) {
			return;
		}

		// 判断当前的移动方式,是上下移动
		if (moveMode == 0 || moveMode == 2) {
			// Bit 2 set steps down by stepSize and clear steps up; hitting either band edge clamps
			// the position and reverses the direction.
			body.originY += stepSize * ((this.direction & 2) == 2 ? 1 : -1);

			if (body.originY < GameData.screenHeight
					- MapConfig.moveRanges[scene.levelIndex][0]) {
				body.originY = GameData.screenHeight
						- MapConfig.moveRanges[scene.levelIndex][0];
				this.direction ^= 2;
			} else if (body.originY > GameData.screenHeight
					- MapConfig.moveRanges[scene.levelIndex][1]
					- body.extentY) {
				body.originY = GameData.screenHeight
						- MapConfig.moveRanges[scene.levelIndex][1]
						- body.extentY;
				this.direction ^= 2;
			}
		}

		// 左右移动
		if (moveMode == 1 || moveMode == 2) {
			body.originX += speed * ((this.direction & 1) == 1 ? 1 : -1);

			 // Clamping to the edge before flipping keeps originX within baseX to baseX + range
			 // even when speed overshoots.
			 if (body.originX < baseX) {
				body.originX = baseX;
				this.direction ^= 1;
			} else if (body.originX > baseX + range) {
				body.originX = baseX + range;
				this.direction ^= 1;
			}
		}
	}

	/**
	 * 绘制敌人.
	 */
	public final void draw() {

		if (this.index == 2) {
			GraphicsUtil.drawClippedImage(scene.game.graphics,
					scene.enemyImages[this.index], 0, 0, body.originX
							- scene.cameraX, 161, 21, 37);
			return;
		}

		this.frameTick++;

		int t = 0;

		// 移动方式是左右移动
		if (moveMode == 1 || moveMode == 2) {
			// Row 1 is used moving right and row 0 moving left; vertical-only mode uses row 3
			// moving down and row 2 moving up.
			t = (this.direction & 1) == 1 ? frameSizes[this.index][1] : 0;
		} else if (moveMode == 0) {
			t = ((this.direction & 2) == 2 ? 3 : 2) * frameSizes[this.index][1];
		}

		// 帧动画切换
		int t1 = this.frameTick / 4;
		t1 %= 4;
		// Each cell lasts 4 draws in a 4-cell loop: frameTick 9 gives 9 / 4 = 2, so x = 2 * 31 =
		// 62.
		t1 *= frameSizes[this.index][0];

		// 如果项目所需要的敌人图片没有加载，则进行加载
		if (scene.enemyImages[this.index] == null)
			scene.loadEnemyImage(this.index);
		
		// 绘制小怪的阴影
		scene.game.graphics.drawImage(scene.shadowImage, body.originX
				- scene.cameraX
				+ (MapScene.playerSize[0] - MapScene.shadowSize[0]) / 2,
				body.originY + 2, Graphics.TOP | Graphics.LEFT);

		// The cell's bottom sits on the box bottom, so the 32-pixel sprite rises above the 9-pixel
		// body.
		GraphicsUtil.drawClippedImage(scene.game.graphics,
				scene.enemyImages[this.index], t1, t, body.originX
						- scene.cameraX, body.originY + body.extentY
						- frameSizes[this.index][1],
				frameSizes[this.index][0], frameSizes[this.index][1]);
	}
}
